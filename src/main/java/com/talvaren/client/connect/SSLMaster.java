package com.talvaren.client.connect;

/**
 * Superclass of {@link Connector}.
 */
public class SSLMaster {
}
