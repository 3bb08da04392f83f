/*
 * Collects the thumbnail parts and text body of one multimedia message, and evict releases their
 * bitmaps.
 */
package com.talvaren.client.entity;

import java.util.ArrayList;
import java.util.List;

public class MMSBundle {
	
	private List<MMSThumbnailEntry> mmsParts = new ArrayList<MMSThumbnailEntry>();
	private CharSequence body;
	
	public int getPartCount() {
		return mmsParts == null ? 0 : mmsParts.size();
	}
	
	public void addPart(MMSThumbnailEntry entry){
		mmsParts.add(entry);
	}
	
	public void setBody(CharSequence text){
		body = text;
	}
	
	public MMSThumbnailEntry getPart(int pos){
		return mmsParts.get(pos);
	}
	
	public CharSequence getBody(){
		return body;			
	}
	
	/**
	 * Recycles every part's bitmap before emptying the list, so no part held from before the call
	 * may be drawn afterwards.
	 */
	public void evict(){
		if(mmsParts != null){
			for (MMSThumbnailEntry mmsThumbnailEntry : mmsParts) {
				mmsThumbnailEntry.clear();
			}
			mmsParts.clear();
		}
	}
}
