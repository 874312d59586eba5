package com.mimenix.driverscheck.Entity;

/**
 * Carries the role code it was built with. No message is set.
 */
public class RoleException extends IllegalAccessException
{

	private final int roleCode;
	public RoleException( int roleCode )
	{
		this.roleCode = roleCode;
	}

	public int getRoleCode()
	{
		return roleCode;
	}

}
