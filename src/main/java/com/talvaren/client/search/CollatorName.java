/*
 * Non-instantiable holder whose two static index methods always return -1.
 */
package com.talvaren.client.search;

public class CollatorName {

    private CollatorName(){}

    public static int indexOfName(){
        return -1;
    }

    public static int indexOfNumber(){
        return -1;
    }

}
