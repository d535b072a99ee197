/*
 * Turns bootstrap JSON into immutable endpoint values with normalized protocol names and filled-in
 * defaults. listFromBootstrap reads the first endpoint array it finds under several key spellings
 * and parses each object with fromJson, which accepts alternative field names and falls back to a
 * nested "node" object for region, name, host and node id. When no such array exists, each entry
 * of a "nodes" array becomes a WireGuard endpoint. Protocol strings are mapped to the class
 * constants so that isWireGuard, isSingBox and protocolLabel compare reliably, and score provides
 * the base cost that EndpointHealthStore builds on.
 */
package com.ralrirex.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Normalized view of one connectable protocol endpoint.
 */
class ProtocolEndpoint {
  /**
   * When false, isOnline rejects every sing-box protocol endpoint, whatever its status.
   */
  static final boolean ENABLE_SING_BOX_PROTOCOLS = true;

  static final String WIREGUARD = "wireguard";
  static final String HYSTERIA2 = "hysteria2";
  static final String VLESS = "vless";
  static final String TROJAN = "trojan";
  static final String SHADOWSOCKS = "shadowsocks";
  static final String NAIVE = "naive";

  final String id;
  final String nodeId;
  final String protocol;
  final String region;
  final String name;
  final String host;
  final int port;
  final int latencyMs;
  final int loadPercent;
  final int priority;
  final String status;
  final boolean active;
  /**
   * The source JSON object, kept as-is; it becomes an empty object when null.
   */
  final JSONObject raw;

  ProtocolEndpoint(
      String id,
      String nodeId,
      String protocol,
      String region,
      String name,
      String host,
      int port,
      int latencyMs,
      int loadPercent,
      int priority,
      String status,
      boolean active,
      JSONObject raw) {
    // The derived id uses the protocol as passed in, before normalization: a null id with nodeId
    // "n1" and protocol "VLESS" gives "n1-VLESS".
    this.id = id == null || id.isEmpty() ? nodeId + "-" + protocol : id;
    // A missing node id falls back to the endpoint id computed just above, so it is never empty.
    this.nodeId = nodeId == null || nodeId.isEmpty() ? this.id : nodeId;
    this.protocol = normalizeProtocol(protocol);
    this.region = region == null || region.isEmpty() ? "节点" : region;
    this.name = name == null || name.isEmpty() ? this.id : name;
    this.host = host == null ? "" : host;
    this.port = port;
    this.latencyMs = latencyMs;
    this.loadPercent = loadPercent;
    this.priority = priority;
    // A missing status counts as "online".
    this.status = status == null || status.isEmpty() ? "online" : status;
    this.active = active;
    this.raw = raw == null ? new JSONObject() : raw;
  }

  boolean isWireGuard() {
    return WIREGUARD.equals(protocol);
  }

  /**
   * Exactly five protocols count as sing-box; WireGuard and unrecognized protocols do not.
   */
  boolean isSingBox() {
    return HYSTERIA2.equals(protocol)
        || VLESS.equals(protocol)
        || TROJAN.equals(protocol)
        || SHADOWSOCKS.equals(protocol)
        || NAIVE.equals(protocol);
  }

  boolean isOnline() {
    // Status is matched after trimming and lower-casing, so " Healthy " passes and "offline"
    // fails; the endpoint must also be active.
    String normalizedStatus = status == null ? "" : status.trim().toLowerCase(Locale.US);
    return active
        && (ENABLE_SING_BOX_PROTOCOLS || !isSingBox())
        && (normalizedStatus.equals("online")
            || normalizedStatus.equals("active")
            || normalizedStatus.equals("healthy")
            || normalizedStatus.equals("available"));
  }

  int score() {
    // Example: latency 120, load 30, priority 0 on WireGuard gives 120+30+0+80 = 230. Negative
    // inputs count as 0.
    int wireGuardPenalty = isWireGuard() ? 80 : 0;
    return Math.max(0, latencyMs) + Math.max(0, loadPercent) + Math.max(0, priority) + wireGuardPenalty;
  }

  String displayName() {
    return region + "  " + protocolLabel() + "  " + name;
  }

  String detail() {
    return protocolLabel() + "  |  " + latencyMs + "ms  |  负载 " + loadPercent + "%";
  }

  String label() {
    return region + "  " + name + "  " + protocolLabel() + "  " + latencyMs + "ms";
  }

  String protocolLabel() {
    if (HYSTERIA2.equals(protocol)) {
      return "Hysteria2";
    }
    if (VLESS.equals(protocol)) {
      return "VLESS";
    }
    if (TROJAN.equals(protocol)) {
      return "Trojan";
    }
    if (SHADOWSOCKS.equals(protocol)) {
      return "Shadowsocks";
    }
    if (NAIVE.equals(protocol)) {
      return "Naive";
    }
    // Unrecognized protocols are shown by their normalized string.
    return isWireGuard() ? "WireGuard" : protocol;
  }

  static List<ProtocolEndpoint> listFromBootstrap(JSONObject bootstrap) {
    // The first key that holds an array decides, even if that array is empty; in that case the
    // legacy "nodes" array is not consulted.
    JSONArray endpoints = firstArray(bootstrap, "endpoints", "protocolEndpoints", "protocol_endpoints", "items");
    if (endpoints != null) {
      return listFromArray(endpoints);
    }
    JSONArray nodes = bootstrap.optJSONArray("nodes");
    if (nodes == null) {
      return new ArrayList<>();
    }
    return listFromLegacyNodes(nodes);
  }

  static List<ProtocolEndpoint> listFromArray(JSONArray array) {
    List<ProtocolEndpoint> result = new ArrayList<>();
    for (int index = 0; index < array.length(); index++) {
      JSONObject item = array.optJSONObject(index);
      // Entries that are not JSON objects are skipped.
      if (item != null) {
        result.add(fromJson(item));
      }
    }
    return result;
  }

  static List<ProtocolEndpoint> listFromLegacyNodes(JSONArray array) {
    List<ProtocolEndpoint> result = new ArrayList<>();
    for (int index = 0; index < array.length(); index++) {
      JSONObject node = array.optJSONObject(index);
      if (node == null) {
        continue;
      }
      // "id" wins over "nodeId"; the result serves as both the endpoint id and the node id.
      String nodeId = node.optString("id", node.optString("nodeId", ""));
      ProtocolEndpoint endpoint = new ProtocolEndpoint(
          nodeId,
          nodeId,
          WIREGUARD,
          node.optString("region", "节点"),
          node.optString("name", nodeId),
          node.optString("host", ""),
          node.optInt("port", 0),
          node.optInt("latency_ms", node.optInt("latencyMs", 999)),
          node.optInt("load_percent", node.optInt("loadPercent", 100)),
          node.optInt("priority", 100),
          node.optString("status", "online"),
          node.optBoolean("is_active", node.optBoolean("isActive", true)),
          node);
      result.add(endpoint);
    }
    return result;
  }

  static ProtocolEndpoint fromJson(JSONObject object) {
    JSONObject node = object.optJSONObject("node");
    String nodeId = firstString(object, "nodeId", "node_id");
    // The nested node's id is used only when neither top-level node-id key is set.
    if (nodeId.isEmpty() && node != null) {
      nodeId = node.optString("id", "");
    }
    String id = firstString(object, "id", "endpointId", "endpoint_id");
    String protocol = firstString(object, "protocol", "type", "protocolType", "protocol_type");
    String region = firstString(object, "region");
    String name = firstString(object, "name", "label");
    String host = firstString(object, "host", "server", "address");
    if (node != null) {
      if (region.isEmpty()) {
        region = node.optString("region", "");
      }
      if (name.isEmpty()) {
        name = node.optString("name", "");
      }
      if (host.isEmpty()) {
        host = node.optString("host", "");
      }
    }
    int latency = firstInt(object, 999, "latency_ms", "latencyMs", "latency");
    int load = firstInt(object, 100, "load_percent", "loadPercent", "load");
    int port = firstInt(object, 0, "port", "server_port", "serverPort");
    // Priority defaults to 100 for WireGuard, including an empty protocol, which normalizes to
    // WireGuard, and to 0 for every other protocol.
    int priority = firstInt(object, isWireGuardProtocol(protocol) ? 100 : 0, "priority", "weight");
    String status = object.optString("status", "online");
    // The keys are checked in the order is_active, isActive, active; if none is present the
    // endpoint is treated as active.
    boolean active = object.optBoolean("is_active", object.optBoolean("isActive", object.optBoolean("active", true)));
    return new ProtocolEndpoint(id, nodeId, protocol, region, name, host, port, latency, load, priority, status, active, object);
  }

  static String normalizeProtocol(String protocol) {
    // Trims, lower-cases and turns underscores into hyphens first, so "Hysteria_2" becomes
    // "hysteria-2" and then hysteria2. An empty or null value becomes WireGuard, and unknown names
    // pass through unchanged.
    String value = protocol == null ? "" : protocol.trim().toLowerCase(Locale.US).replace("_", "-");
    if (value.equals("ss")) {
      return SHADOWSOCKS;
    }
    if (value.equals("hy2") || value.equals("hysteria-2")) {
      return HYSTERIA2;
    }
    if (value.equals("naiveproxy") || value.equals("naive-proxy")) {
      return NAIVE;
    }
    if (value.equals("wg")) {
      return WIREGUARD;
    }
    return value.isEmpty() ? WIREGUARD : value;
  }

  private static boolean isWireGuardProtocol(String protocol) {
    return WIREGUARD.equals(normalizeProtocol(protocol));
  }

  private static JSONArray firstArray(JSONObject object, String... keys) {
    for (String key : keys) {
      JSONArray value = object.optJSONArray(key);
      if (value != null) {
        return value;
      }
    }
    return null;
  }

  /**
   * Empty strings count as missing, so the first non-empty value among the keys wins.
   */
  static String firstString(JSONObject object, String... keys) {
    for (String key : keys) {
      String value = object.optString(key, "");
      if (value != null && !value.isEmpty()) {
        return value;
      }
    }
    return "";
  }

  /**
   * The first key that is present decides the result even if its value is not numeric:
   * {"latency_ms":"x","latency":50} yields the default, not 50.
   */
  static int firstInt(JSONObject object, int defaultValue, String... keys) {
    for (String key : keys) {
      if (object.has(key)) {
        return object.optInt(key, defaultValue);
      }
    }
    return defaultValue;
  }
}
