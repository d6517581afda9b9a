package org.telrorix.entity.apikey;

/**
 * Seven permission values, from READ through SUPER, in declaration order.
 */
public enum Permission {
  READ,
  LIST,
  WRITE,
  DELETE,
  CREATE,
  GRANT,
  SUPER
}
