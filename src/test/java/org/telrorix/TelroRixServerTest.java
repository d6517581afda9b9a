/*
 * Exercises the whole server end to end. start runs TelroRixServer.main once for the class and
 * reads the root key from what it prints. The tests then send HTTP calls with X-API-Key headers
 * through the shared HttpClient and check statuses and bodies. All tests share one server and its
 * in-memory state, so each uses its own container names and keys, and the repair test restores
 * root before it ends.
 */
package org.telrorix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the server once from its start class on a free port and calls it over HTTP, so that each
 * call goes through the client proxies, the beans and the application context's instances.
 */
class TelroRixServerTest {

  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  /**
   * Set by start to the listening address.
   */
  private static String base;

  /**
   * The root key as printed by main, used as the SUPER caller in most calls.
   */
  private static String root;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 asks the system for a free port. The socket is closed before main binds it, and the
    // port reaches main through the system property.
    try (ServerSocket socket = new ServerSocket(0)) {
      System.setProperty(TelroRixServer.PORT_SETTING, String.valueOf(socket.getLocalPort()));
      base = "http://localhost:" + socket.getLocalPort();
    }
    // System.out is swapped for a buffer while main runs so the printed root key can be read. It
    // is restored in finally even if main throws.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      TelroRixServer.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    // Pulls the key out of the line main prints; if it is missing, the assertion message shows the
    // captured output.
    Matcher matcher = Pattern.compile("root API key: (\\S+)").matcher(printed.toString());
    assertTrue(matcher.find(), printed.toString());
    root = matcher.group(1);
  }

  /**
   * Sends the call; headers come in name, value pairs.
   */
  private static HttpResponse<String> call(String method, String path, String apiKey, String body,
      String... headers) throws Exception {
    // A null body sends no body at all, which the services see as missing permissions or meta.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofString(body));
    if (apiKey != null) {
      request.header("X-API-Key", apiKey);
    }
    // Consecutive varargs form pairs: headers[i] is a name and headers[i + 1] its value, so an odd
    // count throws on its last name.
    for (int i = 0; i < headers.length; i += 2) {
      request.header(headers[i], headers[i + 1]);
    }
    return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static HttpResponse<String> json(String method, String path, String apiKey, String body)
      throws Exception {
    // JSON bodies carry this Content-Type so RESTEasy can map them to ApiKeyPermissions or
    // ContainerMeta.
    return call(method, path, apiKey, body, "Content-Type", "application/json");
  }

  private static String createKey(String apiKey, String query, String permissions) throws Exception {
    HttpResponse<String> created = json("POST", "/apikeys" + query, apiKey, permissions);
    assertEquals(201, created.statusCode(), created.body());
    // Takes the value of apiKey from the one-line JSON record in the 201 body.
    return created.body().replaceAll(".*\"apiKey\":\"([^\"]+)\".*", "$1");
  }

  private static void createContainer(String name, long size) throws Exception {
    // Creates as root, which holds SUPER.
    assertEquals(201, json("PUT", "/admin/containers/" + name, root, "{\"size\":" + size + "}")
        .statusCode());
  }

  private static void assertSpace(String container, int payloadSize, int totalLockedSize,
      int lockedFreeSize) throws Exception {
    // The space endpoint serializes the Container's three getters, so the map must have exactly
    // these keys. Jackson reads small JSON numbers as Integer, hence the int parameters.
    assertEquals(Map.of("payloadSize", payloadSize, "totalLockedSize", totalLockedSize,
        "lockedFreeSize", lockedFreeSize), new ObjectMapper().readValue(
            call("GET", "/admin/containers/" + container + "/space", root, null).body(), Map.class));
  }

  @Test
  void apiKeyCreateReadUpdateAndList() throws Exception {
    // Creation gives quota 10 and an expiry one minute ahead. The key then reads itself, which
    // spends one call, so the record shows quota 9.
    String key = createKey(root, "?description=reader&duration=60000&usageLimit=10",
        "{\"permissions\":[\"READ\"],\"containers\":[\"keys-a\"]}");
    HttpResponse<String> read = call("GET", "/apikeys/" + key + "?version=1", key, null);
    assertEquals(200, read.statusCode());
    assertTrue(read.body().contains("\"description\":\"reader\""), read.body());
    assertTrue(read.body().contains("\"usageQuota\":9"), read.body());
    // Root updates the key: only the quota and permissions change, while description and
    // expiration stay.
    HttpResponse<String> updated = json("PUT", "/apikeys/" + key + "?usageQuota=3", root,
        "{\"permissions\":[\"LIST\"],\"containers\":[\"keys-b\"]}");
    assertEquals(200, updated.statusCode());
    Map<?, ?> record = new ObjectMapper().readValue(updated.body(), Map.class);
    assertEquals("reader", record.get("description"));
    assertNotNull(record.get("expirationDate"));
    assertEquals(3, record.get("usageQuota"));
    assertEquals(Map.of("permissions", List.of("LIST"), "containers", List.of("keys-b")),
        record.get("permissions"));
    // Listing by container follows the new permissions: the key is found under keys-b, and
    // nothing, not even root, under keys-a.
    assertTrue(call("GET", "/apikeys?containerName=keys-b", root, null).body().contains(key));
    assertEquals("[]", call("GET", "/apikeys?containerName=keys-a", root, null).body());
    assertEquals(404, call("GET", "/apikeys/unknown", root, null).statusCode());
    // A POST with no body fails with 400 after root is authenticated.
    assertEquals(400, json("POST", "/apikeys", root, null).statusCode());
  }

  @Test
  void apiKeyRules() throws Exception {
    // No header is treated like an unknown key.
    assertEquals(401, call("GET", "/containers", null, null).statusCode());
    // A duration of -1 sets expiry one millisecond in the past, so even a SUPER key is refused.
    String expired = createKey(root, "?duration=-1", "{\"permissions\":[\"SUPER\"]}");
    assertEquals(401, call("GET", "/containers", expired, null).statusCode());
    // With usageLimit 1 the key passes once, leaving quota 0, then gets 429.
    String limited = createKey(root, "?usageLimit=1", "{}");
    assertEquals(200, call("GET", "/containers", limited, null).statusCode());
    assertEquals(429, call("GET", "/containers", limited, null).statusCode());
    // granter holds GRANT and READ on rules only. It lacks LIST, and may not grant WRITE or
    // another container. It may create and read a READ key on rules, but cannot read root because
    // it does not cover SUPER.
    String granter = createKey(root, "",
        "{\"permissions\":[\"GRANT\",\"READ\"],\"containers\":[\"rules\"]}");
    assertEquals(403, call("GET", "/containers/rules/keys", granter, null).statusCode());
    assertEquals(403, json("POST", "/apikeys", granter,
        "{\"permissions\":[\"WRITE\"],\"containers\":[\"rules\"]}").statusCode());
    assertEquals(403, json("POST", "/apikeys", granter,
        "{\"permissions\":[\"READ\"],\"containers\":[\"other\"]}").statusCode());
    String given = createKey(granter, "", "{\"permissions\":[\"READ\"],\"containers\":[\"rules\"]}");
    assertEquals(200, call("GET", "/apikeys/" + given, granter, null).statusCode());
    assertEquals(403, call("GET", "/apikeys/" + root, granter, null).statusCode());
  }

  @Test
  void repairRoot() throws Exception {
    // other has no permissions but is valid, so its repair request passes authentication and is
    // refused with 403.
    String other = createKey(root, "", "{}");
    // Root strips itself to limit 1, quota 0 and an empty permission set, so its next ordinary
    // call gets 429.
    assertEquals(200, json("PUT", "/apikeys/" + root + "?usageLimit=1&usageQuota=0", root,
        "{\"permissions\":[]}").statusCode());
    assertEquals(429, call("GET", "/containers", root, null).statusCode());
    assertEquals(403, call("POST", "/apikeys/root/repair", other, null).statusCode());
    // Root needs no authentication to repair, so this succeeds despite the spent quota and
    // restores no limit and SUPER; after it, root calls work again.
    HttpResponse<String> repaired = call("POST", "/apikeys/root/repair", root, null);
    assertEquals(200, repaired.statusCode());
    assertTrue(repaired.body().contains("\"usageLimit\":null"), repaired.body());
    assertTrue(repaired.body().contains("[\"SUPER\"]"), repaired.body());
    assertEquals(200, call("GET", "/containers", root, null).statusCode());
  }

  @Test
  void containerCreateMetaSpaceAndDelete() throws Exception {
    // Covers the container lifecycle: a second create with the same name gives 409, a meta without
    // size gives 400, and the meta reads back as sent.
    createContainer("admin", 100);
    assertEquals(409, json("PUT", "/admin/containers/admin", root, "{\"size\":5}").statusCode());
    assertEquals(400, json("PUT", "/admin/containers/nosize", root, "{}").statusCode());
    assertEquals("{\"size\":100}", call("GET", "/admin/containers/admin", root, null).body());
    // With no length headers the 10 bytes are all segment, so the payload is 10 of 100 locked
    // bytes, leaving 90 free.
    assertEquals(201, call("PUT", "/containers/admin/objects/a", root, "0123456789").statusCode());
    assertSpace("admin", 10, 100, 90);
    // After delete, reading the meta or space and deleting again give 404; recreating the name
    // starts with no keys.
    assertEquals(204, call("DELETE", "/admin/containers/admin", root, null).statusCode());
    assertEquals(404, call("GET", "/admin/containers/admin", root, null).statusCode());
    assertEquals(404, call("GET", "/admin/containers/admin/space", root, null).statusCode());
    assertEquals(404, call("DELETE", "/admin/containers/admin", root, null).statusCode());
    createContainer("admin", 100);
    assertEquals("[]", call("GET", "/containers/admin/keys", root, null).body());
  }

  @Test
  void objectPutGetAndDelete() throws Exception {
    createContainer("objects", 20);
    // The 11-byte body splits into 4 metadata bytes and 7 segment bytes; get returns them joined,
    // with the same headers.
    assertEquals(201, call("PUT", "/containers/objects/objects/photo", root, "metaSEGMENT",
        "Content-Type", "image/png", "Metadata-Length", "4", "Segment-Length", "7", "Priority", "3")
        .statusCode());
    HttpResponse<String> got = call("GET", "/containers/objects/objects/photo", root, null);
    assertEquals(200, got.statusCode());
    assertEquals("metaSEGMENT", got.body());
    assertEquals("image/png", got.headers().firstValue("Content-Type").orElse(null));
    assertEquals("4", got.headers().firstValue("Metadata-Length").orElse(null));
    assertEquals("7", got.headers().firstValue("Segment-Length").orElse(null));
    assertEquals("3", got.headers().firstValue("Priority").orElse(null));
    // Each delete guard mismatches on its own and gives 409. The object stays until both given
    // values match its content type and the key's String hash.
    assertEquals(409, call("DELETE", "/containers/objects/objects/photo?contentType=text/plain",
        root, null).statusCode());
    assertEquals(409, call("DELETE", "/containers/objects/objects/photo?primaryKeyHash=1", root,
        null).statusCode());
    assertEquals(204, call("DELETE", "/containers/objects/objects/photo?contentType=image/png"
        + "&primaryKeyHash=" + "photo".hashCode(), root, null).statusCode());
    assertEquals(404, call("GET", "/containers/objects/objects/photo", root, null).statusCode());
    assertEquals(404, call("DELETE", "/containers/objects/objects/photo", root, null).statusCode());
    // Root is authorized for any container, so an unknown container yields 404 from the store
    // rather than 403.
    assertEquals(404, call("PUT", "/containers/unknown/objects/photo", root, "x").statusCode());
  }

  @Test
  void objectSpaceRules() throws Exception {
    createContainer("space", 10);
    // Lengths 2 and 2 ask for 4 bytes of a 3-byte body, so the put is refused with 400.
    assertEquals(400, call("PUT", "/containers/space/objects/a", root, "abc",
        "Metadata-Length", "2", "Segment-Length", "2").statusCode());
    // a takes 8 of the 10 locked bytes, leaving 2 free.
    assertEquals(201, call("PUT", "/containers/space/objects/a", root, "abcdefgh").statusCode());
    // 3 bytes for b exceed the 2 free bytes.
    assertEquals(507, call("PUT", "/containers/space/objects/b", root, "abc").statusCode());
    // Replacing a counts its old 8 bytes as free, so 10 ≤ 2 + 8 fits and fills the container.
    assertEquals(201, call("PUT", "/containers/space/objects/a", root, "abcdefghij").statusCode());
    // 11 bytes exceed 0 free plus 10 replaced, so the put gets 507 and the 10-byte a stays.
    assertEquals(507, call("PUT", "/containers/space/objects/a", root, "abcdefghijk").statusCode());
    assertSpace("space", 10, 10, 0);
    // Deleting a returns all 10 bytes to free.
    assertEquals(204, call("DELETE", "/containers/space/objects/a", root, null).statusCode());
    assertSpace("space", 0, 10, 10);
  }

  @Test
  void listKeysAndContainers() throws Exception {
    createContainer("list-a", 100);
    createContainer("list-b", 100);
    // Keys are put out of order to show that listing sorts them.
    for (String key : new String[] {"photo-2", "video", "photo-1"}) {
      call("PUT", "/containers/list-a/objects/" + key, root, "x");
    }
    // The prefix photo drops video from the sorted keys.
    assertEquals("[\"photo-1\",\"photo-2\"]",
        call("GET", "/containers/list-a/keys?prefix=photo&version=1", root, null).body());
    assertEquals("[\"photo-1\",\"photo-2\",\"video\"]",
        call("GET", "/containers/list-a/keys", root, null).body());
    assertEquals(404, call("GET", "/containers/unknown/keys", root, null).statusCode());
    // lister holds LIST on list-b only, so its container list has just that name, while root sees
    // every container in name order.
    String lister = createKey(root, "", "{\"permissions\":[\"LIST\"],\"containers\":[\"list-b\"]}");
    assertEquals("[\"list-b\"]", call("GET", "/containers?version=1", lister, null).body());
    assertTrue(call("GET", "/containers", root, null).body().contains("\"list-a\",\"list-b\""));
  }
}
