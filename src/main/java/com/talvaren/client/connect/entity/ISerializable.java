package com.talvaren.client.connect.entity;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

/**
 * Interface implemented by classes that can be serialized so that they can be
 * transmitted over the network.
 */
public interface ISerializable extends Serializable {
    /**
     * Builds the SOAP element sent over the network; plain Java serialization comes from
     * Serializable.
     */
    SoapObject toSoapObject();
}
