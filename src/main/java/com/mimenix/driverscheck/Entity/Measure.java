/*
 * Immutable record of one measurement. The front and back times, the interrupt count and the
 * completion flag are fixed in the constructor. Device name, platform, OS version and app version
 * come from shared Constants, so every instance reports the same values for those.
 */
package com.mimenix.driverscheck.Entity;

import com.mimenix.driverscheck.Constants;

public class Measure
{

	private final boolean	completed;
	private final int		interruptCnt;
	private final int		timeBack;
	private final int		timeFront;

	public String getDevice()
	{
		return Constants.DEVICE_NAME;
	}

	public int getPlatform()
	{
		return Constants.DEVICE_PLATFORM;
	}

	public String getOsVersion()
	{
		return Constants.OS_VERSION;
	}

	/**
	 * The argument order is front time, back time, interrupts, completed. The two times share a
	 * type, so a swapped call still compiles.
	 */
	public Measure( int timeFront, int timeBack, int interruptCnt, boolean completed )
	{
		this.timeFront		= timeFront;
		this.timeBack		= timeBack;
		this.interruptCnt	= interruptCnt;
		this.completed		= completed;
	}

	public int getTimeFront()
	{
		return timeFront;
	}

	public int getTimeBack()
	{
		return timeBack;
	}

	public int getInterruptCnt()
	{
		return interruptCnt;
	}

	public boolean isCompleted()
	{
		return completed;
	}

	/**
	 * Every measure reports the same app version.
	 */
	public String getAppVersion() { return Constants.APP_VERSION; }
}
