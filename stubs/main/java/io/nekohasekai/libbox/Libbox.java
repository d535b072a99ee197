// Stand-in for the sing-box Android library (libbox), which no registry serves: the entry points
// the app calls to register its DNS transport and to create the core.
package io.nekohasekai.libbox;

import org.json.JSONObject;

public final class Libbox {
    static LocalDNSTransport localDNSTransport;

    private Libbox() {
    }

    public static void registerLocalDNSTransport(LocalDNSTransport transport) {
        localDNSTransport = transport;
    }

    /** Text that is not a JSON object fails here, as the core refuses such a config. */
    public static BoxService newService(String config, PlatformInterface platform) throws Exception {
        return new BoxService(new JSONObject(config), platform);
    }
}
