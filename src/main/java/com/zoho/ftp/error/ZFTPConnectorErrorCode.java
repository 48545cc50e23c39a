/*
 * Defines error codes that record themselves in static, process-wide registries when constructed.
 * The constructor puts each instance into maps keyed by numeric code and by name. A clash with an
 * earlier instance is only logged as SEVERE, and the new instance replaces the old one in that
 * map. Instances are immutable apart from this registration, and their hash is the numeric code.
 */
package com.zoho.ftp.error;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZFTPConnectorErrorCode {

    /**
     * These maps are static and concurrent, so every instance built on any thread in the JVM lands
     * here.
     */
    private static final ConcurrentHashMap<Integer, ZFTPConnectorErrorCode>       ERROR_CODES = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, ZFTPConnectorErrorCode>        ERROR_NAMES = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, ZFTPConnectorErrorCode>        ERROR_MSG_KEYS = new ConcurrentHashMap<>();
    private static final Logger LOGGER                                    = Logger.getLogger(ZFTPConnectorErrorCode.class.getName());

    public final int errorCode;
    public final String errorName;
    public final int httpStatusCode;
    public final boolean localizeValues;


    public ZFTPConnectorErrorCode(int errorCodeArg, String errorNameArg, int httpStatusCodeArg) {
        this(errorCodeArg, errorNameArg, httpStatusCodeArg, false);
    }

    /**
     * The three-argument constructor delegates here with localizeValues set to false.
     */
    public ZFTPConnectorErrorCode(int errorCodeArg, String errorNameArg, int httpStatusCodeArg, boolean localizeValuesArg) {
        this.errorCode = errorCodeArg;
        this.errorName = errorNameArg;
        this.httpStatusCode = httpStatusCodeArg;
        this.localizeValues = localizeValuesArg;
        addToGlobal(ERROR_CODES, this.errorCode, this, "error code");
        addToGlobal(ERROR_NAMES, this.errorName, this, "error name");
        addToGlobal(ERROR_MSG_KEYS, this.errorCode, this, "msg key");
    }

    /**
     * Map.put returns the previous value for the key, so a non-null result means a duplicate.
     * Registering 500001 twice, for example, logs both instances, and the second one stays in the
     * map.
     */
    private static void addToGlobal(Map globalMap, Object key, ZFTPConnectorErrorCode errCode, String propName) {
        ZFTPConnectorErrorCode old = (ZFTPConnectorErrorCode) globalMap.put(key, errCode);
        if (old != null) {
            LOGGER.log(Level.SEVERE, "#######WRONG: An error with the same {0} already exists. New: {1} and old : {2}", new Object[]{propName, errCode, old});
        }
    }

    @Override
    public String toString() {
        return "{" + this.errorCode + "," + this.errorName + "," + this.httpStatusCode + "}";
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof ZFTPConnectorErrorCode)) {
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash depends only on the numeric code, so two instances with the same code hash
        // alike.
        return Integer.hashCode(this.errorCode);
    }
}
