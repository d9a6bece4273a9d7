package de.lanbera.airiddriverandroid.protocol;

/**
 * A device's answer to a command: its status and the response data.
 */
public class Response {

    /**
     * Both fields start null until the producer sets them.
     */
    public ResponseStatus status;

    public byte[] data;
}
