/*
 * Checks how ProtocolEndpoint reads a bootstrap: the "endpoints" array with its alternate keys and
 * protocol aliases, the legacy "nodes" array, and an empty result when neither is present. It also
 * checks when an endpoint counts as online and how its own score is added up.
 */
package com.ralrirex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolEndpointTest {
  @Test
  public void readsTheEndpointListAndLegacyNodes() throws Exception {
    // Covers alternate keys (id or endpoint_id, type or protocol, a nested node or a nodeId) and
    // the aliases HY2, ss, wg and naive_proxy.
    List<ProtocolEndpoint> endpoints = ProtocolEndpoint.listFromBootstrap(new JSONObject("{\"endpoints\":["
        + "{\"id\":\"a\",\"type\":\"HY2\",\"port\":443,\"node\":{\"id\":\"n1\",\"region\":\"东京\",\"name\":\"T1\",\"host\":\"h1\"}},"
        + "{\"endpoint_id\":\"b\",\"protocol\":\"ss\",\"nodeId\":\"n2\"},"
        + "{\"id\":\"c\",\"protocol\":\"wg\"},"
        + "{\"id\":\"d\",\"protocol\":\"naive_proxy\"}]}"));
    assertEquals(4, endpoints.size());
    ProtocolEndpoint a = endpoints.get(0);
    assertEquals("hysteria2 n1 东京 T1 h1 443 0", a.protocol + " " + a.nodeId + " " + a.region + " "
        + a.name + " " + a.host + " " + a.port + " " + a.priority);
    // With no latency given, the label shows 999ms.
    assertEquals("东京  T1  Hysteria2  999ms", a.label());
    assertEquals("b shadowsocks", endpoints.get(1).id + " " + endpoints.get(1).protocol);
    // WireGuard gets a priority of 100 when none is given, while the hysteria2 endpoint gets 0.
    assertEquals("wireguard 100", endpoints.get(2).protocol + " " + endpoints.get(2).priority);
    assertEquals("naive", endpoints.get(3).protocol);

    List<ProtocolEndpoint> nodes = ProtocolEndpoint.listFromBootstrap(new JSONObject(
        "{\"nodes\":[{\"nodeId\":\"n9\",\"region\":\"香港\",\"latencyMs\":30}]}"));
    ProtocolEndpoint legacy = nodes.get(0);
    // A legacy node takes its id from nodeId, defaults to WireGuard and gets a load of 100 when
    // none is given.
    assertEquals("n9 wireguard 香港 30 100 100", legacy.id + " " + legacy.protocol + " " + legacy.region
        + " " + legacy.latencyMs + " " + legacy.loadPercent + " " + legacy.priority);
    assertTrue(ProtocolEndpoint.listFromBootstrap(new JSONObject("{}")).isEmpty());
  }

  @Test
  public void onlineNeedsActiveAndALiveStatus() throws Exception {
    // " Healthy ", with spaces and a capital, still counts as a live status.
    assertTrue(endpoint("{\"status\":\" Healthy \"}").isOnline());
    assertFalse(endpoint("{\"status\":\"maintenance\"}").isOnline());
    // is_active false makes an endpoint offline even when its status is live.
    assertFalse(endpoint("{\"status\":\"online\",\"is_active\":false}").isOnline());
  }

  @Test
  public void scoreAddsLatencyLoadPriorityAndTheWireGuardPenalty() throws Exception {
    // 10 + 20 + 5 = 35: latency, load and priority are added.
    assertEquals(35, endpoint("{\"protocol\":\"trojan\",\"latency\":10,\"load\":20,\"priority\":5}").score());
    // The same values for WireGuard give 115, an extra 80.
    assertEquals(115, endpoint("{\"protocol\":\"wg\",\"latency\":10,\"load\":20,\"priority\":5}").score());
    // A negative latency adds nothing here: the result, 20, is the load alone.
    assertEquals(20, endpoint("{\"protocol\":\"vless\",\"latency\":-50,\"load\":20}").score());
  }

  private static ProtocolEndpoint endpoint(String json) throws Exception {
    return ProtocolEndpoint.fromJson(new JSONObject(json));
  }
}
