package com.mimenix.driverscheck.Entity;

/**
 * The backend's current time, all five values held as the raw strings it sends.
 */
public class BackendTime
{
	private String time;
	private String date;
	private String dateTime;
	private String timezone;
	private String utcOffset;

	public BackendTime()
	{
	}

	public void setTime( String time )
	{
		this.time = time;
	}

	public void setDate( String date )
	{
		this.date = date;
	}

	public String getDateTime()
	{
		return dateTime;
	}

	public void setDateTime( String dateTime )
	{
		this.dateTime = dateTime;
	}

	public void setTimezone( String timezone )
	{
		this.timezone = timezone;
	}

	public void setUtcOffset( String utcOffset )
	{
		this.utcOffset = utcOffset;
	}
}
