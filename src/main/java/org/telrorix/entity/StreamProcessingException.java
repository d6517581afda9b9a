package org.telrorix.entity;

/**
 * Wraps any exception under one fixed stream-processing message as a TelroRixException.
 */
public class StreamProcessingException extends TelroRixException {
    public StreamProcessingException(final Exception e) {
        super("Exception in the stream processing", e);
    }
}
