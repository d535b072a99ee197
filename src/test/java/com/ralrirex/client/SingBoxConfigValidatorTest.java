/*
 * Checks SingBoxConfigValidator on configs built from a fixed pair of inbounds plus a direct
 * outbound and a proxy outbound of the given type. A complete config passes for each sing-box
 * protocol, and fields or TLS may come from the credential instead. Each missing or wrong piece is
 * refused with its own message, prefixed by the protocol's display name.
 */
package com.ralrirex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SingBoxConfigValidatorTest {
  private static final String INBOUNDS = "\"inbounds\":[{\"type\":\"tun\"},"
      + "{\"type\":\"mixed\",\"tag\":\"x2link-mixed\",\"listen\":\"127.0.0.1\",\"listen_port\":39080}]";
  private static final String TLS = ",\"tls\":{\"enabled\":true,\"server_name\":\"x2link.test\"}";

  @Test
  public void aCompleteConfigOfEachProtocolPasses() throws Exception {
    validate("shadowsocks", "{}", config("shadowsocks", ",\"method\":\"aes-128-gcm\",\"password\":\"p\""));
    validate("trojan", "{}", config("trojan", ",\"password\":\"p\"" + TLS));
    validate("vless", "{}", config("vless", ",\"uuid\":\"u\"" + TLS));
    validate("hysteria2", "{}", config("hysteria2", ",\"password\":\"p\"" + TLS));
    validate("naive", "{}", config("naive", ",\"username\":\"u\",\"password\":\"p\"" + TLS));
    // Fields and TLS may come from the credential; a host name needs no SNI.
    validate("trojan", "{\"password\":\"p\",\"tls\":{}}",
        "{" + INBOUNDS + ",\"outbounds\":[{\"type\":\"trojan\",\"server\":\"x2link.test\",\"server_port\":443}]}");
    // A WireGuard endpoint passes even with a null credential and a null config.
    SingBoxConfigValidator.validate(ProtocolEndpoint.fromJson(new JSONObject("{\"protocol\":\"wg\"}")), null, null);
  }

  @Test
  public void eachMissingPieceIsRefusedWithItsOwnMessage() throws Exception {
    String trojan = ",\"password\":\"p\"" + TLS;
    // A null config, which MainActivity passes when singBoxConfig is empty, gets the empty-config
    // message.
    refused("Trojan 配置为空。", "trojan", "{}", null);
    refused("Trojan 缺少 tun inbound。", "trojan", "{}", "{\"inbounds\":[{\"type\":\"mixed\"}]}");
    refused("Trojan 缺少本地 mixed/socks inbound。", "trojan", "{}", "{\"inbounds\":[{\"type\":\"tun\"},"
        + "{\"type\":\"mixed\",\"tag\":\"x2link-mixed\",\"listen\":\"0.0.0.0\",\"listen_port\":39080}]}");
    // An outbound whose type differs from the endpoint's protocol is not counted as its proxy.
    refused("Trojan 缺少可启动的 proxy outbound。", "trojan", "{}", config("vless", trojan));
    refused("Trojan 缺少 server。", "trojan", "{}",
        "{" + INBOUNDS + ",\"outbounds\":[{\"type\":\"trojan\",\"tag\":\"proxy\",\"server_port\":443}]}");
    refused("Trojan server_port 无效。", "trojan", "{}",
        "{" + INBOUNDS + ",\"outbounds\":[{\"type\":\"trojan\",\"server\":\"x2link.test\"}]}");
    refused("Trojan 配置缺少 password。", "trojan", "{}", config("trojan", TLS));
    refused("Shadowsocks 配置缺少 method。", "shadowsocks", "{}", config("shadowsocks", ",\"password\":\"p\""));
    refused("Naive 配置缺少 username。", "naive", "{}", config("naive", ",\"password\":\"p\"" + TLS));
    // A tls object without enabled counts as missing TLS.
    refused("VLESS 配置缺少 TLS。", "vless", "{}", config("vless", ",\"uuid\":\"u\",\"tls\":{}"));
    // A credential with TLS disabled is refused when the config carries no TLS either.
    refused("Hysteria2 配置缺少 TLS。", "hysteria2", "{\"tls\":{\"enabled\":false}}",
        config("hysteria2", ",\"password\":\"p\""));
    // An IP server with TLS enabled but no server_name gets the SNI message.
    refused("Trojan 使用 IP 作为 server 时必须提供 serverName/SNI。", "trojan", "{}",
        config("trojan", ",\"password\":\"p\",\"tls\":{\"enabled\":true}"));
  }

  /**
   * The direct outbound comes first, so the proxy is found by its type, not by its position.
   */
  private static String config(String type, String fields) {
    return "{" + INBOUNDS + ",\"outbounds\":[{\"type\":\"direct\",\"tag\":\"direct\"},{\"type\":\"" + type
        + "\",\"tag\":\"proxy\",\"server\":\"127.0.0.1\",\"server_port\":443" + fields + "}]}";
  }

  private static void validate(String protocol, String credential, String config) throws Exception {
    // The protocol passes through fromJson, so aliases apply as they do for real endpoints.
    SingBoxConfigValidator.validate(ProtocolEndpoint.fromJson(new JSONObject().put("protocol", protocol)),
        new JSONObject(credential), config == null ? null : new JSONObject(config));
  }

  private static void refused(String message, String protocol, String credential, String config) throws Exception {
    try {
      validate(protocol, credential, config);
      // fail throws an AssertionError, which is not an Exception, so the catch below cannot hide a
      // config that passed.
      fail("passed: " + config);
    } catch (Exception error) {
      assertEquals(message, error.getMessage());
    }
  }
}
