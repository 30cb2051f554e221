/*
 * Holds an immutable error code and message. The shared constants cover network, fill, server,
 * internal, unknown and show-strategy failures, and the public constructor lets callers make
 * others.
 */
package com.duapps.ad;

/**
 * An ad error: its code and message. The codes are the ones DLRequestHelper passes.
 */
public class AdError {
    public static final AdError NETWORK_ERROR = new AdError(1000, "Network Error");
    public static final AdError NO_FILL = new AdError(1001, "No Fill");
    public static final AdError SERVER_ERROR = new AdError(2000, "Server Error");
    public static final AdError INTERNAL_ERROR = new AdError(2001, "Internal Error");
    public static final AdError UNKNOW_ERROR = new AdError(3001, "Unknown Error");
    /**
     * The one code for an ad held back by the SDK's own show rules rather than by a failed
     * request.
     */
    public static final AdError DL_STRATEGY_ERROR = new AdError(3002, "Blocked By Show Strategy");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
