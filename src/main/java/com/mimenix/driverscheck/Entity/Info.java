package com.mimenix.driverscheck.Entity;

/**
 * An info box from the backend: a message and its title.
 */
public class Info
{
	private final String msg;
	private final String title;

	public Info( String msg, String title )
	{
		this.msg = msg;
		this.title = title;
	}

	public String getMsg()
	{
		return msg;
	}

	public String getTitle()
	{
		return title;
	}
}
