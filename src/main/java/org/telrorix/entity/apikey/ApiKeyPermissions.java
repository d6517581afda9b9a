package org.telrorix.entity.apikey;

import java.util.Set;

/**
 * What an API key may do, and on which containers.
 */
public class ApiKeyPermissions {
  public Set<Permission> permissions = Set.of();

  public Set<String> containers = Set.of();
}
