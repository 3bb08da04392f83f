/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.talvaren.client.util;

public class SendingGSMUtils {
}
