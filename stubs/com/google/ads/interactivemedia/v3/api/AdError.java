/*
 * Stand-in for com.google.ads.interactivemedia.v3.api.AdError of the old Google IMA SDK (3.x before
 * 3.19, the one the app's com/google/ads/interactivemedia sources were built on), which no
 * registry serves (Maven Central has only 3.22.0 and later, whose API differs).
 */
package com.google.ads.interactivemedia.v3.api;

/**
 * An error while loading or playing ads.
 */
public class AdError extends Exception {

    /**
     * When the error happened.
     */
    public enum AdErrorType {
        LOAD, PLAY
    }

    /**
     * What went wrong.
     */
    public enum AdErrorCode {
        /** The SDK failed internally. */
        INTERNAL_ERROR,
        /** The ad server answered with no ad. */
        VAST_EMPTY_RESPONSE
    }

    private final AdErrorType mErrorType;
    private final AdErrorCode mErrorCode;

    public AdError(AdErrorType errorType, AdErrorCode errorCode, String message) {
        super(message);
        mErrorType = errorType;
        mErrorCode = errorCode;
    }

    public AdErrorType getErrorType() {
        return mErrorType;
    }

    public AdErrorCode getErrorCode() {
        return mErrorCode;
    }
}
