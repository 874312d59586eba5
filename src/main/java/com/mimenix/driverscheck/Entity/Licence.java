/*
 * Plain data holder for a license number together with a tag's number and content, each read and
 * written through its own getter and setter.
 */
package com.mimenix.driverscheck.Entity;

public class Licence
{
	private String	licenseNo;
	private int 	tagNo;
	private String  tagContent;

	public String getLicenseNo() { return licenseNo; }
	public int getTagNo() { return tagNo; }
	public String getTagContent() { return tagContent; }
	public void setLicenseNo( String licenseNo )
	{
		this.licenseNo = licenseNo;
	}
	public void setTagNo( int tagNo )
	{
		this.tagNo = tagNo;
	}
	public void setTagContent( String tagContent )
	{
		this.tagContent = tagContent;
	}
}
