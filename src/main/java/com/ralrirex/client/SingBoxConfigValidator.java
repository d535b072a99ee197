/*
 * Checks a sing-box JSON config and its credential before a start. validate returns silently for a
 * null or non-sing-box endpoint. Otherwise it requires a tun inbound and one exact local mixed
 * inbound, finds the outbound whose type matches the endpoint protocol, and resolves server and
 * port. Outbound values take precedence over credential values, which take precedence over
 * endpoint values. It then runs per-protocol field and TLS checks. Every failure throws a plain
 * Exception whose message starts with the protocol label.
 */
package com.ralrirex.client;

import org.json.JSONArray;
import org.json.JSONObject;

final class SingBoxConfigValidator {
    private SingBoxConfigValidator() {
    }

    static void validate(ProtocolEndpoint endpoint, JSONObject credential, JSONObject config) throws Exception {
        if (endpoint == null || !endpoint.isSingBox()) return;
        if (config == null) {
            throw new Exception(endpoint.protocolLabel() + " 配置为空。");
        }
        requireTunInbound(endpoint, config);
        requireLocalMixedInbound(endpoint, config);

        JSONObject outbound = proxyOutbound(endpoint, config);
        if (outbound == null) {
            throw new Exception(endpoint.protocolLabel() + " 缺少可启动的 proxy outbound。");
        }

        // Server precedence: outbound "server", then credential server/host/address, then
        // endpoint.host. For example, an outbound server of "" and a credential host of
        // "a.example" resolve to "a.example".
        String server = firstNonEmpty(
                outbound.optString("server", ""),
                ProtocolEndpoint.firstString(credential, "server", "host", "address"),
                endpoint.host);
        // The outbound port wins if it is positive; otherwise the credential port is used, and the
        // endpoint port is the last default.
        int port = firstPort(outbound, credential, endpoint.port);
        if (server.isEmpty()) {
            throw new Exception(endpoint.protocolLabel() + " 缺少 server。");
        }
        // Rejects 0, negative ports and values past the 16-bit range such as 70000.
        if (port <= 0 || port > 65535) {
            throw new Exception(endpoint.protocolLabel() + " server_port 无效。");
        }

        // Any protocol not listed here fails in default, even when isSingBox() was true.
        switch (endpoint.protocol) {
            case ProtocolEndpoint.SHADOWSOCKS:
                // requireAny looks in the outbound first and then in the credential, so a field
                // present in either one passes.
                requireAny("Shadowsocks", outbound, credential, "method", "cipher");
                requireAny("Shadowsocks", outbound, credential, "password", "passwd");
                break;
            case ProtocolEndpoint.TROJAN:
                requireAny("Trojan", outbound, credential, "password", "passwd");
                requireTls("Trojan", outbound, credential, server);
                break;
            case ProtocolEndpoint.VLESS:
                requireAny("VLESS", outbound, credential, "uuid", "id");
                requireTls("VLESS", outbound, credential, server);
                break;
            case ProtocolEndpoint.HYSTERIA2:
                requireAny("Hysteria2", outbound, credential, "password", "auth", "auth_str");
                requireTls("Hysteria2", outbound, credential, server);
                break;
            case ProtocolEndpoint.NAIVE:
                requireAny("Naive", outbound, credential, "username", "user");
                requireAny("Naive", outbound, credential, "password", "passwd");
                requireTls("Naive", outbound, credential, server);
                break;
            default:
                throw new Exception("暂不支持协议：" + endpoint.protocol);
        }
    }

    /**
     * Passes if any object entry in inbounds has type "tun". Non-object entries are skipped. A
     * missing or empty array fails with the same message as having no match.
     */
    private static void requireTunInbound(ProtocolEndpoint endpoint, JSONObject config) throws Exception {
        JSONArray inbounds = config.optJSONArray("inbounds");
        if (inbounds == null || inbounds.length() == 0) {
            throw new Exception(endpoint.protocolLabel() + " 缺少 tun inbound。");
        }
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound == null) continue;
            if ("tun".equals(inbound.optString("type"))) {
                return;
            }
        }
        throw new Exception(endpoint.protocolLabel() + " 缺少 tun inbound。");
    }

    private static void requireLocalMixedInbound(ProtocolEndpoint endpoint, JSONObject config) throws Exception {
        JSONArray inbounds = config.optJSONArray("inbounds");
        if (inbounds == null || inbounds.length() == 0) {
            throw new Exception(endpoint.protocolLabel() + " 缺少本地 mixed/socks inbound。");
        }
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound == null) continue;
            if ("mixed".equals(inbound.optString("type"))
                    && "x2link-mixed".equals(inbound.optString("tag"))
                    && "127.0.0.1".equals(inbound.optString("listen"))
                    && inbound.optInt("listen_port", 0) == 39080) {
                return;
            }
        }
        throw new Exception(endpoint.protocolLabel() + " 缺少本地 mixed/socks inbound。");
    }

    /**
     * Returns the first outbound whose normalized type equals the endpoint protocol. The last item
     * tagged "proxy" is kept as a fallback and is returned only if its normalized type also
     * matches. Returns null when outbounds is missing or nothing matches.
     */
    private static JSONObject proxyOutbound(ProtocolEndpoint endpoint, JSONObject config) {
        JSONArray outbounds = config.optJSONArray("outbounds");
        if (outbounds == null) return null;
        JSONObject fallback = null;
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject item = outbounds.optJSONObject(i);
            if (item == null) continue;
            String type = ProtocolEndpoint.normalizeProtocol(item.optString("type", ""));
            if (endpoint.protocol.equals(type)) {
                return item;
            }
            if ("proxy".equals(item.optString("tag", ""))) {
                fallback = item;
            }
        }
        if (fallback != null && endpoint.protocol.equals(ProtocolEndpoint.normalizeProtocol(fallback.optString("type", "")))) {
            return fallback;
        }
        return null;
    }

    /**
     * Combines the first non-empty value under any of the keys, outbound before credential. Only
     * keys[0] appears in the error, so the first key should be the canonical name.
     */
    private static void requireAny(String label, JSONObject outbound, JSONObject credential, String... keys) throws Exception {
        String value = firstNonEmpty(
                ProtocolEndpoint.firstString(outbound, keys),
                ProtocolEndpoint.firstString(credential, keys));
        if (value.isEmpty()) {
            throw new Exception(label + " 配置缺少 " + keys[0] + "。");
        }
    }

    /**
     * When the outbound has a tls object, its "enabled" must be true, and it defaults to false, so
     * an empty outbound tls {} fails. Without one, the credential tls "enabled" defaults to true,
     * and no tls object anywhere also counts as enabled.
     */
    private static void requireTls(String label, JSONObject outbound, JSONObject credential, String server) throws Exception {
        JSONObject outboundTls = outbound.optJSONObject("tls");
        JSONObject credentialTls = credential.optJSONObject("tls");
        boolean enabled = outboundTls != null
                ? outboundTls.optBoolean("enabled", false)
                : (credentialTls == null || credentialTls.optBoolean("enabled", true));
        if (!enabled) {
            throw new Exception(label + " 配置缺少 TLS。");
        }
        // SNI lookup order: outbound tls, then credential tls, then top-level credential fields,
        // each under server_name/serverName/sni.
        String serverName = firstNonEmpty(
                outboundTls == null ? "" : ProtocolEndpoint.firstString(outboundTls, "server_name", "serverName", "sni"),
                credentialTls == null ? "" : ProtocolEndpoint.firstString(credentialTls, "server_name", "serverName", "sni"),
                ProtocolEndpoint.firstString(credential, "server_name", "serverName", "sni"));
        // SNI is mandatory only for a dotted numeric server; a hostname server passes without one.
        if (serverName.isEmpty() && looksLikeIp(server)) {
            throw new Exception(label + " 使用 IP 作为 server 时必须提供 serverName/SNI。");
        }
    }

    /**
     * The outbound lookup defaults to 0, so a missing outbound port falls through to the
     * credential, whose default is the endpoint port.
     */
    private static int firstPort(JSONObject outbound, JSONObject credential, int defaultPort) {
        int port = ProtocolEndpoint.firstInt(outbound, 0, "server_port", "serverPort", "port");
        if (port > 0) return port;
        return ProtocolEndpoint.firstInt(credential, defaultPort, "server_port", "serverPort", "port");
    }

    /**
     * Skips null and empty strings and returns "" when none remain; callers test the result with
     * isEmpty().
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.isEmpty()) return value;
        }
        return "";
    }

    private static boolean looksLikeIp(String value) {
        return value != null && value.matches("\\d+\\.\\d+\\.\\d+\\.\\d+");
    }
}
