/*
 * Holds one phone number with its type and label, and serialises it as a SOAP element named
 * "phone" carrying type_id, type_name and number. The label and number are passed through
 * ConnectionUtils.sanitizeXml. Equality checks all three fields with Utils.compare, and hashCode
 * returns the class object's hash, so every instance hashes alike.
 */
package com.talvaren.client.connect.entity;

import com.talvaren.client.util.ConnectionUtils;
import com.talvaren.client.util.Utils;

import org.ksoap2.serialization.SoapObject;

/**
 * Entity class represents a phone entry.
 */
public class PhoneEntry implements ISerializable {

    private static final long serialVersionUID = 5567967536804946681L;

    private static final String KEY_PHONE = "phone";
    private static final String KEY_TYPE_ID = "type_id";
    private static final String KEY_TYPE_NAME = "type_name";
    private static final String KEY_NUMBER = "number";

    String number;
    String type;
    String label;

    public PhoneEntry(String number, String type, String label) {
        this.number = number;
        this.type = type;
        this.label = label;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("number: " + number + " ");
        sb.append("type: " + type + " ");
        sb.append("label: " + label + " ");
        return sb.toString();
    }

    @Override
    public SoapObject toSoapObject() {
        // The empty namespace leaves the element named only "phone", and the properties appear in
        // the order they are added: type_id, type_name, number.
        SoapObject phone = new SoapObject("", KEY_PHONE);
        phone.addProperty(KEY_TYPE_ID, type);
        // A null label becomes an empty type_name, while the number goes to sanitizeXml whatever
        // its value; type is sent under type_id without sanitising.
        phone.addProperty(KEY_TYPE_NAME,
                label == null ? "" : ConnectionUtils.sanitizeXml(label));
        phone.addProperty(KEY_NUMBER,
                ConnectionUtils.sanitizeXml(number));
        return phone;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test is false for null, so no separate null check is needed; an instance
        // of a subclass can still compare equal.
        if (o instanceof PhoneEntry) {
            PhoneEntry phone = (PhoneEntry) o;
            return Utils.compare(this.number, phone.number)
            && Utils.compare(this.type, phone.type)
            && Utils.compare(this.label, phone.label);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Constant so it stays consistent with equals whatever Utils.compare treats as equal.
        return PhoneEntry.class.hashCode();
    }

}
