/*
 * Mutable holder for service timing: two start/end time pairs stored as boxed Integers, plus a
 * list of service days, each exposed through a getter and setter. The boxed types let a field stay
 * null when unset. The days setter stores the given list reference itself, so later changes to
 * that list show here.
 */
package com.mimenix.driverscheck.Entity;

import java.util.List;

public class ServiceInterval
{
	private Integer			locMTimeEnd;
	private Integer			locMTimeStart;
	private Integer			locTimeEnd;
	private Integer			locTimeStart;
	private List<Integer>	serviceDays;

	public Integer getLocTimeStart()
	{
		return locTimeStart;
	}

	public void setLocTimeStart( Integer locTimeStart )
	{
		this.locTimeStart = locTimeStart;
	}

	public Integer getLocTimeEnd()
	{
		return locTimeEnd;
	}

	public void setLocTimeEnd( Integer locTimeEnd )
	{
		this.locTimeEnd = locTimeEnd;
	}

	public List<Integer> getServiceDays()
	{
		return serviceDays;
	}

	public void setServiceDays( List<Integer> serviceDays )
	{
		this.serviceDays = serviceDays;
	}

	public Integer getLocMTimeStart()
	{
		return locMTimeStart;
	}

	public void setLocMTimeStart( Integer locMTimeStart )
	{
		this.locMTimeStart = locMTimeStart;
	}

	public Integer getLocMTimeEnd()
	{
		return locMTimeEnd;
	}

	public void setLocMTimeEnd( Integer locMTimeEnd )
	{
		this.locMTimeEnd = locMTimeEnd;
	}
}
