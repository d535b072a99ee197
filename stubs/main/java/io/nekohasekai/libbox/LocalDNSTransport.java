// Stand-in for the sing-box Android library (libbox), which no registry serves: the core's hook
// for answering DNS through the platform.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
    boolean raw();

    void exchange(ExchangeContext ctx, byte[] message);

    void lookup(ExchangeContext ctx, String network, String domain);
}
