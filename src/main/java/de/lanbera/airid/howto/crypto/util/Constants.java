package de.lanbera.airid.howto.crypto.util;

/**
 * General application constants.
 */
public class Constants {
    /**
     * Log tag used by this application.
     */
    public static final String LOG_TAG = "Crypto Sample";
}
