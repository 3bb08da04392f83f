/*
 * Holds one email address with its type and label, and turns it into a SOAP element named "email"
 * whose children are type_id, type_name and address, in that order. The label and address pass
 * through ConnectionUtils.sanitizeXml first. Equality compares all three fields with
 * Utils.compare, and hashCode returns a constant.
 */
package com.talvaren.client.connect.entity;

import com.talvaren.client.util.ConnectionUtils;
import com.talvaren.client.util.Utils;

import org.ksoap2.serialization.SoapObject;

/**
 * Entity class represents an email entry.
 */
public class EmailEntry implements ISerializable {

    private static final long serialVersionUID = 6681612011326060434L;

    private static final String KEY_EMAIL = "email";
    private static final String KEY_TYPE_ID = "type_id";
    private static final String KEY_TYPE_NAME = "type_name";
    private static final String KEY_ADDRESS = "address";

    String type;
    String label;
    String address;

    public EmailEntry(String address, String type, String label) {
        this.address = address;
        this.type = type;
        this.label = label;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("address: " + address + " ");
        sb.append("type: " + type + " ");
        sb.append("label: " + label + " ");
        return sb.toString();
    }

    @Override
    public SoapObject toSoapObject() {
        SoapObject email = new SoapObject("", KEY_EMAIL);
        email.addProperty(KEY_TYPE_ID, type);
        // A null label is sent as an empty type_name and is not passed to sanitizeXml, while the
        // address is always passed to it as it is.
        email.addProperty(KEY_TYPE_NAME,
                label == null ? "" : ConnectionUtils.sanitizeXml(label));
        email.addProperty(KEY_ADDRESS,
                ConnectionUtils.sanitizeXml(address));
        return email;
    }

    @Override
    public boolean equals(Object o) {
        // Null and any object that is not an EmailEntry are unequal, but an instance of a subclass
        // passes the instanceof test and can compare equal.
        if (o == null || !(o instanceof EmailEntry)) {
            return false;
        }

        EmailEntry email = (EmailEntry) o;
        return Utils.compare(this.address, email.address)
                && Utils.compare(this.type, email.type)
                && Utils.compare(this.label, email.label);
    }

    @Override
    public int hashCode() {
        // Constant so that entries equal through Utils.compare always share a hash code.
        return 0;
    }

}
