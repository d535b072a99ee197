// A plain stand-in for the sing-box core (libbox's service object), which no registry serves and
// which is not rebuilt here: it moves no traffic. start asks the platform what a tun-mode core asks
// when it starts (the default interface monitor, the interfaces, the tun) and resolves the proxy
// server through the registered LocalDNSTransport; close undoes that.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BoxService {
    private final JSONObject config;
    private final PlatformInterface platform;
    private final InterfaceUpdateListener listener = (name, index, expensive, constrained) -> defaultInterface = name;
    private String defaultInterface = "";
    private int tunFd = -1;

    BoxService(JSONObject config, PlatformInterface platform) {
        this.config = config;
        this.platform = platform;
    }

    public void start() throws Exception {
        platform.startDefaultInterfaceMonitor(listener);
        NetworkInterfaceIterator interfaces = platform.getInterfaces();
        while (interfaces.hasNext()) {
            interfaces.next();
        }
        JSONObject tun = first(config.optJSONArray("inbounds"), "type", "tun");
        if (tun != null) {
            tunFd = platform.openTun(new TunOptions(tun));
        }
        JSONObject proxy = first(config.optJSONArray("outbounds"), "tag", "proxy");
        if (proxy != null && Libbox.localDNSTransport != null) {
            String server = proxy.optString("server");
            ExchangeContext answer = new ExchangeContext();
            Libbox.localDNSTransport.lookup(answer, "ip", server);
            if (answer.success == null) {
                throw new Exception("lookup " + server + ": rcode " + answer.errorCode);
            }
        }
    }

    public void close() throws Exception {
        platform.closeDefaultInterfaceMonitor(listener);
        tunFd = -1;
    }

    private static JSONObject first(JSONArray items, String key, String value) {
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && value.equals(item.optString(key))) {
                return item;
            }
        }
        return null;
    }
}
