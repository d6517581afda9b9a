/*
 * Keeps every API key in a map from key string to record, with the root key also held in a field,
 * and answers the services' checks. authenticate finds the caller from the current request's
 * header and spends quota, and authorize adds a permission test. The create, read, update and list
 * calls require the caller to cover the permissions of the key concerned. Methods that read or
 * change the map or a quota are synchronized on the one application-scoped instance.
 */
package org.telrorix.service.apikey;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response.Status;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jboss.resteasy.core.ResteasyContext;
import org.telrorix.entity.apikey.ApiKey;
import org.telrorix.entity.apikey.ApiKeyPermissions;
import org.telrorix.entity.apikey.Permission;
import org.telrorix.service.NotFoundException;
import org.telrorix.service.TelroRixServiceException;

/**
 * Holds the API keys in memory and decides, for the current request's X-API-Key header, whether a
 * call may go on.
 */
@ApplicationScoped
public class ApiKeyManager {

  public static final String API_KEY_HEADER = "X-API-Key";

  /**
   * Guarded by this instance's lock. The root record is in it too, so lookups and updates by key
   * reach root like any other key.
   */
  private final Map<String, ApiKey> apiKeys = new HashMap<>();

  /**
   * The same object as the root entry in apiKeys; repairRoot finds it through this field whatever
   * its record has become.
   */
  private final ApiKey root = new ApiKey();

  public ApiKeyManager() {
    // A fresh random key on every start, so clients learn it from the startup line.
    root.apiKey = UUID.randomUUID().toString();
    root.description = "root";
    // Sets SUPER, no expiry and no limit before the record is put into the map.
    restoreRoot();
    apiKeys.put(root.apiKey, root);
  }

  public String getRootApiKey() {
    return root.apiKey;
  }

  /**
   * The caller's key: 401 when it is missing, unknown or expired, 429 when its quota is spent;
   * otherwise the call spends one of its quota.
   */
  public synchronized ApiKey authenticate() {
    // A missing header gives a null lookup key, which the HashMap answers with null, so it fails
    // like an unknown key.
    ApiKey caller = apiKeys.get(callerApiKey());
    if (caller == null
        || caller.expirationDate != null && caller.expirationDate < System.currentTimeMillis()) {
      throw new TelroRixServiceException(Status.UNAUTHORIZED, "Missing, unknown or expired API key");
    }
    // Only the quota is checked here; usageLimit just switches counting on. Example: limit 1 with
    // quota 1 passes once, leaving 0, and the next call gets 429. A limit with a null quota counts
    // as spent.
    if (caller.usageLimit != null) {
      if (caller.usageQuota == null || caller.usageQuota <= 0) {
        throw new TelroRixServiceException(Status.TOO_MANY_REQUESTS, "API key usage quota spent");
      }
      caller.usageQuota--;
    }
    return caller;
  }

  /**
   * The caller's key when it holds the permission on the container; 403 otherwise.
   */
  public ApiKey authorize(Permission permission, String containerName) {
    // Authentication comes first, so a bad key gets 401 or 429 before 403, and a forbidden call
    // still spends quota.
    ApiKey caller = authenticate();
    if (!holds(caller, permission, containerName)) {
      throw new TelroRixServiceException(Status.FORBIDDEN,
          "API key lacks " + permission + " on " + containerName);
    }
    return caller;
  }

  public boolean holds(ApiKey caller, Permission permission, String containerName) {
    Set<Permission> own = caller.permissions.permissions;
    // SUPER holds everything on every container. Otherwise the key needs both the permission and
    // the container in its lists, since && binds before ||.
    return own.contains(Permission.SUPER)
        || own.contains(permission) && caller.permissions.containers.contains(containerName);
  }

  /**
   * Whether the caller may create, read, update or list a key with these permissions.
   */
  private boolean covers(ApiKey caller, ApiKeyPermissions permissions) {
    ApiKeyPermissions own = caller.permissions;
    // GRANT lets a key hand on only a subset of its own permissions, GRANT itself included, on a
    // subset of its own containers. Example: GRANT and READ on rules covers READ on rules, but not
    // WRITE on rules nor READ on other. Only SUPER covers SUPER.
    return own.permissions.contains(Permission.SUPER)
        || own.permissions.contains(Permission.GRANT)
            && own.permissions.containsAll(permissions.permissions)
            && own.containers.containsAll(permissions.containers);
  }

  private void requireCovers(ApiKey caller, ApiKeyPermissions permissions) {
    if (!covers(caller, permissions)) {
      throw new TelroRixServiceException(Status.FORBIDDEN, "API key may not grant these permissions");
    }
  }

  public synchronized ApiKey createApiKey(ApiKey caller, String description, Long duration,
      Long usageLimit, ApiKeyPermissions permissions) {
    // Nothing is stored when the caller does not cover the requested permissions.
    requireCovers(caller, permissions);
    ApiKey created = new ApiKey();
    created.apiKey = UUID.randomUUID().toString();
    created.description = description;
    // duration is in milliseconds from now; null means the key never expires.
    created.expirationDate = duration == null ? null : System.currentTimeMillis() + duration;
    created.usageLimit = usageLimit;
    // The quota starts at the limit, so a limit of 10 allows 10 authenticated calls.
    created.usageQuota = usageLimit;
    created.permissions = permissions;
    apiKeys.put(created.apiKey, created);
    return created;
  }

  private ApiKey find(String apiKey) {
    ApiKey found = apiKeys.get(apiKey);
    if (found == null) {
      throw new NotFoundException("Unknown API key " + apiKey);
    }
    return found;
  }

  public synchronized ApiKey getApiKey(ApiKey caller, String apiKey) {
    ApiKey found = find(apiKey);
    // Compared by identity: a key may always read its own record. Any other key must be covered by
    // the caller, so a GRANT key cannot read root.
    if (found != caller) {
      requireCovers(caller, found.permissions);
    }
    return found;
  }

  public synchronized ApiKey updateApiKey(ApiKey caller, String apiKey, String description,
      Long expirationDate, Long usageLimit, Long usageQuota, ApiKeyPermissions permissions) {
    ApiKey found = find(apiKey);
    // The caller must cover both the key's current permissions and any new ones. It can therefore
    // neither take over a key above it nor raise one beyond its own.
    requireCovers(caller, found.permissions);
    if (permissions != null) {
      requireCovers(caller, permissions);
      found.permissions = permissions;
    }
    // Each null argument leaves its field as it is, so none of these fields can be set back to
    // null through this call. Changing usageLimit does not reset usageQuota.
    if (description != null) {
      found.description = description;
    }
    if (expirationDate != null) {
      found.expirationDate = expirationDate;
    }
    if (usageLimit != null) {
      found.usageLimit = usageLimit;
    }
    if (usageQuota != null) {
      found.usageQuota = usageQuota;
    }
    return found;
  }

  public synchronized List<ApiKey> listApiKeys(ApiKey caller, String containerName) {
    // A key appears only when its containers include the name and the caller covers it; root,
    // whose containers are empty, never appears.
    return apiKeys.values().stream()
        .filter(apiKey -> apiKey.permissions.containers.contains(containerName)
            && covers(caller, apiKey.permissions))
        .toList();
  }

  /**
   * Gives the root key back SUPER, no expiry and no limit, whatever became of it; only the root
   * key itself may ask.
   */
  public synchronized ApiKey repairRoot() {
    // The root key skips authentication, so it can repair itself even when expired, out of quota
    // or stripped of permissions. Any other caller is authenticated first: 401 or 429 if that
    // fails, 403 otherwise.
    if (!root.apiKey.equals(callerApiKey())) {
      authenticate();
      throw new TelroRixServiceException(Status.FORBIDDEN, "Only the root API key may repair itself");
    }
    restoreRoot();
    return root;
  }

  private void restoreRoot() {
    root.expirationDate = null;
    root.usageLimit = null;
    root.usageQuota = null;
    // A fresh ApiKeyPermissions also resets the containers to empty; the key string and
    // description are kept.
    root.permissions = new ApiKeyPermissions();
    root.permissions.permissions = EnumSet.of(Permission.SUPER);
  }

  private static String callerApiKey() {
    // Reads the header of the request being handled on this thread, so it works only inside a
    // RESTEasy call; a missing header gives null.
    return ResteasyContext.getContextData(HttpHeaders.class).getHeaderString(API_KEY_HEADER);
  }
}
