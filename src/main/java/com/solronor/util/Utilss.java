/*
 * Prints the current epoch milliseconds three times after a java.sql.Date round trip, which
 * returns the same value.
 */
package com.solronor.util;

import java.sql.Date;

public class Utilss {
    public static void main(String[]args){
        long times = System.currentTimeMillis();
        Date date = new Date(times);
        long lastConnectTime = date.getTime();
        System.out.println(lastConnectTime);
        System.out.println(lastConnectTime);
        System.out.println(lastConnectTime);
    }
}
