// Stand-in for the sing-box Android library (libbox), which no registry serves: what the core asks
// of the app that hosts it.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    int openTun(TunOptions options) throws Exception;
}
