// Stand-in for the sing-box Android library (libbox), which no registry serves: one interface as
// the platform describes it to the core.
package io.nekohasekai.libbox;

public final class NetworkInterface {
    String name;
    int index;
    int mtu;
    int type;
    int flags;
    boolean metered;
    StringIterator addresses;
    StringIterator dnsServers;

    public void setName(String name) {
        this.name = name;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMTU(int mtu) {
        this.mtu = mtu;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setMetered(boolean metered) {
        this.metered = metered;
    }

    public void setAddresses(StringIterator addresses) {
        this.addresses = addresses;
    }

    public void setDNSServer(StringIterator dnsServers) {
        this.dnsServers = dnsServers;
    }
}
