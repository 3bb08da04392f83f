/*
 * Holds the serializable fields shared by message types: row and thread ids, date, type, status,
 * address and read flag, with zero or no-status defaults.
 */
package com.talvaren.client.entity;

import com.talvaren.client.connect.entity.ISerializable;
import com.talvaren.client.telephony.TelephonyWrapper;

public abstract class AbstractMessage implements ISerializable {
	
	private static final long serialVersionUID = -819303643766933224L;
	
	public Long _ID;
	
    public Long threadID;
    
    public Long date = 0L;
    
    public Integer type = 0;
    
    public Integer status = TelephonyWrapper.Sms.STATUS_NONE;
    
    public String address;
    
    public Integer read = 0;
}
