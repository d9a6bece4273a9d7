/*
 * Stand-in for the CSP library the app imports (de.lanbera.airidcspandroid), which can't be had
 * here: written from the app's calls. See CSP.java.
 */
package de.lanbera.airidcspandroid;

/**
 * Thrown when the card answers a CSP request with an error, or a result can't be used.
 */
public class CSPException extends Exception {

    public CSPException(String message) {
        super(message);
    }

    public CSPException(String message, Throwable cause) {
        super(message, cause);
    }
}
