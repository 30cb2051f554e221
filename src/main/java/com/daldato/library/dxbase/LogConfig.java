package com.daldato.library.dxbase;

/**
 * Log switches of the network library; debug builds of the host turn them on.
 */
public class LogConfig {
    /**
     * Both are off unless the host sets them.
     */
    public static boolean debug = false;
    public static boolean verbose = false;
}
