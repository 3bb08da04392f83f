/*
 * Holds one smiley's drawable id, text and optional name as public fields.
 */
package com.talvaren.client.entity;

/**
 * Represents a smiley: its drawable, its text and an optional name.
 */
public class SmileyEntry {
	public int drawableID;
	public String character;
	public String name;
	
	public SmileyEntry(int drawableID,String textID,String name)
	{
		this.drawableID = drawableID;
		this.character = textID;
		this.name = name;
	}
	public SmileyEntry(int drawableID,String textID)
	{
		this.drawableID = drawableID;
		this.character = textID;
	}
	
	/**
	 * Appends name without a separator, e.g. ":)", 5, "smile" gives ":) 5smile"; a null name adds
	 * nothing.
	 */
	public String toString()
	{
		return new StringBuilder().append(character).append(" ").append(drawableID).append(name!=null?name:"").toString();
	}

}
