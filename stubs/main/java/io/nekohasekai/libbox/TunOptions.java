// Stand-in for the sing-box Android library (libbox), which no registry serves: the tun inbound
// of the config, as the core hands it to openTun.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TunOptions {
    private final JSONObject tun;

    TunOptions(JSONObject tun) {
        this.tun = tun;
    }

    public int getMTU() {
        return tun.optInt("mtu", 9000);
    }

    /** The tun's addresses as "address/prefix". */
    public StringIterator getAddress() {
        JSONArray addresses = tun.optJSONArray("address");
        return new StringIterator() {
            private int index;

            @Override
            public boolean hasNext() {
                return addresses != null && index < addresses.length();
            }

            @Override
            public int len() {
                return addresses == null ? 0 : addresses.length();
            }

            @Override
            public String next() {
                return addresses.optString(index++);
            }
        };
    }
}
