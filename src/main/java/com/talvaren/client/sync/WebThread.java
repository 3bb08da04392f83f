/*
 * Groups messages under one web thread ID together with the thread's participant addresses. Both
 * lists are created lazily on their first add and stay null until then. getMessageCount and
 * hasAddresses treat null as empty, but getAddresses returns the null and getMessage throws on it.
 * toSoapObject writes a "thread" object with the ID and, only when addresses exist, a nested
 * "addresses" element. Equality and hashing depend only on the thread ID.
 */
package com.talvaren.client.sync;

import android.text.TextUtils;

import com.talvaren.client.connect.entity.ISerializable;
import com.talvaren.client.util.ConnectionUtils;
import com.talvaren.client.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class WebThread implements ISerializable{
	

	private static final long serialVersionUID = 7134285647821223545L;

	
	/**
	 * Null until addMessage is first called.
	 */
	List<WebMessage> mMessages;
	private List<String> mAddresses;

	private long mWebThreadID;
	
	public WebThread(long webThreadId){
		this.mWebThreadID = webThreadId;
	}
	
	public long getThreadID(){
		return this.mWebThreadID;
	}
	public WebThread(long webThreadId, List<String> addresses){
		this.mWebThreadID = webThreadId;
		this.mAddresses = addresses;
	}
	
	public void addAddress(String address){
		// Null or empty addresses are skipped; duplicates are kept.
		if (!TextUtils.isEmpty(address)){
			if (mAddresses == null){
				mAddresses = new ArrayList<String>();
			}
			mAddresses.add(address);
		}
	}

	@Override
	public int hashCode() {
		// Truncates the long ID to int, which stays consistent with equals, since that compares
		// only the ID.
		return (int)mWebThreadID;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null){
			return false;
		} else if(obj != this){
			WebThread webThread = Utils.as(WebThread.class, obj);
			if (webThread == null || mWebThreadID != webThread.mWebThreadID){
				return false;
			}
		}
		return true;
	}

	@Override
	public SoapObject toSoapObject() {
		SoapObject soapObj = new SoapObject("", "thread");
		ConnectionUtils.addPropertySafely(soapObj, "id", mWebThreadID);
		
		if(mAddresses != null && !mAddresses.isEmpty()){
			SoapObject addresses = new SoapObject("", "addresses");
			for (String address : mAddresses) {
				addresses.addProperty("address", address);
			}
			// Each address becomes an "address" child of the nested object, which is attached
			// under an empty property name.
			soapObj.addProperty("", addresses);
		}
		
		return soapObj;
	}

	public boolean hasAddresses() {
		return mAddresses != null && !mAddresses.isEmpty();
	}

	public void addMessage(WebMessage msg) {
		if (mMessages == null){
			mMessages = new ArrayList<WebMessage>(5);
		}
		mMessages.add(msg);
	}

	public int getMessageCount(){
		return mMessages == null ? 0 : mMessages.size();
	}
	
	public List<String> getAddresses() {
		return mAddresses;
	}

	/**
	 * Throws if no message was ever added, and the index must be below getMessageCount.
	 */
	public WebMessage getMessage(int index) {
		return mMessages.get(index);
	}

	@Override
	public String toString() {
		return mWebThreadID + " addresses:" + mAddresses + " Count: " + getMessageCount();
	}
}
