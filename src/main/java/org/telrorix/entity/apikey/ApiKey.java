package org.telrorix.entity.apikey;

/**
 * An API key's record. A null expirationDate never expires; a null usageLimit sets no limit, and
 * usageQuota counts the calls left under it.
 */
public class ApiKey {
  public String apiKey;

  public String description;

  public Long expirationDate;

  public Long usageLimit;

  public Long usageQuota;

  public ApiKeyPermissions permissions;
}
