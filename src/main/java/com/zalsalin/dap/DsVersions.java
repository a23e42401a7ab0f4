/*
 * Holds two fixed version strings as constants, a default and a current one.
 */
package com.zalsalin.dap;

class DsVersions {
    public static final String DEFAULT_VERSION = "0.0";
    public static final String VERSION = "1.1";
}
