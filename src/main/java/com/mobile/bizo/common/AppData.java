package com.mobile.bizo.common;

public class AppData {

    /**
     * How an advertised app is reached; MARKET links open the store page.
     */
    public enum Type {
        MARKET
    }
}
