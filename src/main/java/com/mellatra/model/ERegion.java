/*
 * Plain holder for a region's ID, name strings and kind, with no logic.
 */
package com.mellatra.model;

public class ERegion {
	public int RegionID;
	public String Name;
	public String Alif;
	public String ShortAlif;
	public int kind;
}
