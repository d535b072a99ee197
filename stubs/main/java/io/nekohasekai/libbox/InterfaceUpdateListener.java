// Stand-in for the sing-box Android library (libbox), which no registry serves: the core's ear for
// the platform's default network interface.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String name, int index, boolean isExpensive, boolean isConstrained);
}
