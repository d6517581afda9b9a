package org.telrorix.entity;

/**
 * The unchecked base of TelroRix's own failures; it keeps the exception that caused it.
 */
public class TelroRixException extends RuntimeException {
  public TelroRixException(final String msg, final Exception e) {
    super(msg, e);
  }
}
