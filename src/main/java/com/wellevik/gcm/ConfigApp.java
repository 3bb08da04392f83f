/*
 * Stores a device alias, a device identifier and a list of tags in SharedPreferences, writing each
 * one only when the new value differs from the stored one. Alias, identifier and the "data
 * changed" flag share the "com.wellevik.c2dm" file, while tags live alone in
 * "com.wellevik.c2dm.tags" with one entry per list index. Every setter that actually writes also
 * sets the flag to true through setDataChanged. isDataChanged reads true until something
 * explicitly stores false. The two private isAnyChange overloads decide whether a write happens,
 * and both treat null as different from empty.
 */
package com.wellevik.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class ConfigApp {

	/**
	 * getAlias yields "" when nothing is stored, so setting "" on a fresh install neither writes
	 * nor raises the changed flag.
	 */
	public static void setAlias(Context context, String name) {
		String oldName = getAlias(context);
		boolean tmpDataChanged = isAnyChange(oldName, name);
		if(tmpDataChanged) {
			SharedPreferences settings = context.getSharedPreferences("com.wellevik.c2dm", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putString("device_alias", name);
	        editor.commit(); 
	        setDataChanged(context, tmpDataChanged);
		}
	}

	public static String getAlias(Context context) {
		return context.getSharedPreferences("com.wellevik.c2dm", Context.MODE_PRIVATE).getString("device_alias", "");
	}
	
	/**
	 * Returns true only when the identifier differed and was written, so callers can tell whether
	 * a new value took effect.
	 */
	public static boolean setIdentifier(Context context, String identifier) {
		String oldId = getIdentifier(context);
		boolean tmpDataChanged = isAnyChange(oldId, identifier);
		if(tmpDataChanged) {
			SharedPreferences settings = context.getSharedPreferences("com.wellevik.c2dm", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putString("device_identifier", identifier);
	        editor.commit(); 
	        setDataChanged(context, tmpDataChanged);
		}
		return tmpDataChanged;
	}
	
	public static String getIdentifier(Context context) {
		return context.getSharedPreferences("com.wellevik.c2dm", Context.MODE_PRIVATE).getString("device_identifier", "");
	}
	
	/**
	 * The whole tags file is cleared before writing, so a shorter list leaves no stale entries:
	 * [a,b,c] then [x] stores only "0"=x.
	 */
	public static void setTags(Context context, ArrayList<String> tags) {
		ArrayList<String> oldTags = getTags(context);
		boolean tmpDataChanged = isAnyChange(oldTags, tags);
		if(tmpDataChanged) {
			SharedPreferences settings = context.getSharedPreferences("com.wellevik.c2dm.tags", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.clear();
	        
	        int z = 0;
	        int size = tags.size();
	        for (int i = 0; i < size; i++) {
				z = i;
				editor.putString(String.valueOf(z), tags.get(i));
			}
	        
	        editor.commit();
	        setDataChanged(context, tmpDataChanged);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static ArrayList<String> getTags(Context context) {
		ArrayList<String> tags = new ArrayList<String>();
		SharedPreferences settings = context.getSharedPreferences("com.wellevik.c2dm.tags", Context.MODE_PRIVATE);
		
		Map<String, Object> map = (Map<String, Object>) settings.getAll();
		if(map != null) {
			Iterator<String> keys = map.keySet().iterator();
			
			String key = null;
			Object current = null;
			while(keys.hasNext()) {
				key = keys.next();
				current = map.get(key);
				
				if(current instanceof String) {
					tags.add((String) current);
				}
			}
		}
		return tags;
	}
	
	/**
	 * Defaults to true, so a device that never stored the flag is treated as changed.
	 */
	public static boolean isDataChanged(Context context) {
		return context.getSharedPreferences("com.wellevik.c2dm", Context.MODE_PRIVATE).getBoolean("mstat_gcm_help_data_changed", true);
	}
	
	
	public static void setDataChanged(Context context, boolean whatHappened) {
		SharedPreferences settings = context.getSharedPreferences("com.wellevik.c2dm", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("mstat_gcm_help_data_changed", whatHappened);
        editor.commit(); 
	}
	
	/**
	 * Ignores order: equal sizes pass when every new item matches its own item in the old list. Null counts as
	 * size -1, so null versus an empty list is a change, and null versus null is not.
	 */
	private static boolean isAnyChange(ArrayList<String> oldTags, ArrayList<String> newTags) {
		
		int tmpOld = oldTags == null ? -1 : oldTags.size();
		int tmpNew = newTags == null ? -1 : newTags.size();
		
		boolean condition = false;
		// Both lists null means no change
		if(tmpOld != tmpNew || tmpNew != -1) {
			if(tmpOld != tmpNew) {
				condition = true;
			} else if(tmpOld == tmpNew) {
				Iterator<String> miniIt = newTags.iterator();
				// Works on a copy so each match consumes one old item and duplicates are counted:
				// old [a,a,b] against new [a,b,b] removes a, then b, then finds no second b and
				// reports a change.
				ArrayList<String> remaining = new ArrayList<String>(oldTags);
				String prettyTmp = null;
				while(miniIt.hasNext()) {
					prettyTmp = miniIt.next();
					if(!remaining.remove(prettyTmp)) {
						condition = true;
						break;
					}
				}
			}
		}

		return condition;
	}
	
	/**
	 * Compares lengths before content, so "ab" against "abc" (2 against 3) is a change without
	 * calling equals. null counts as -1, so null against null is no change, and null against "" is
	 * a change.
	 */
	private static boolean isAnyChange(String oldValue, String newValue) {

		int tmpOld = oldValue == null ? -1 : oldValue.length();
		int tmpNew = newValue == null ? -1 : newValue.length();
		
		boolean isDiffernt = false;
		
		if(tmpOld != tmpNew || tmpNew != -1) {
			if(tmpOld != tmpNew) {
				isDiffernt = true;
			} else if(tmpOld == tmpNew) {
				if(!oldValue.equals(newValue)) {
					isDiffernt = true;
				}
			}
		}
		return isDiffernt;
	}
}
