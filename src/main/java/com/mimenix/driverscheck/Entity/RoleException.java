package com.mimenix.driverscheck.Entity;

/**
 * Carries the response code it was built with. No message is set.
 */
public class RoleException extends IllegalAccessException
{

	private final int roleCode;
	public RoleException( int responseCode )
	{
		roleCode = responseCode;
	}

	public int getErrorResponse()
	{
		return roleCode;
	}

}
