package org.telrorix.service;

import jakarta.ws.rs.core.Response;

/**
 * Service exception carrying HTTP 404 Not Found with the given message.
 */
public class NotFoundException extends TelroRixServiceException {
  public NotFoundException(final String msg) {
    super(Response.Status.NOT_FOUND, msg);
  }
}
