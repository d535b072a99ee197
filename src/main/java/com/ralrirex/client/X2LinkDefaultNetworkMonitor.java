/*
 * Tracks the device's default non-VPN internet network and reports its interface name and index to
 * a libbox InterfaceUpdateListener. start registers a default-network callback once and pushes an
 * initial value. The callback and setListener both go through notifyDefaultInterface, which
 * re-resolves a direct network with findDirectNetwork before reporting. The static fields are
 * shared state guarded by LOCK, but listener calls are made after the lock is released. interfaces
 * separately builds a libbox interface list from direct-internet networks, and stop unregisters
 * the callback and clears the state so that start can register again.
 */
package com.ralrirex.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.system.OsConstants;
import android.util.Log;

import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.StringIterator;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

final class X2LinkDefaultNetworkMonitor {
    private static final String TAG = "X2LinkNetMonitor";
    /**
     * Guards the four static fields below; code copies what it needs under the lock and then calls
     * out to Android or the listener without holding it.
     */
    private static final Object LOCK = new Object();

    private static ConnectivityManager connectivity;
    private static ConnectivityManager.NetworkCallback callback;
    private static InterfaceUpdateListener listener;
    /**
     * Last resolved direct network, or null. onLost compares against it to decide whether to pick
     * a replacement, and snapshotNetwork returns it.
     */
    private static Network defaultNetwork;

    private X2LinkDefaultNetworkMonitor() {
    }

    /**
     * Can be called repeatedly: the cached manager survives stop, and a non-null callback means
     * one is already registered, so a second call returns without registering again.
     */
    static void start(Context context) {
        synchronized (LOCK) {
            Context app = context.getApplicationContext();
            if (connectivity == null) {
                connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            if (connectivity == null || callback != null) {
                return;
            }
            // onAvailable and onCapabilitiesChanged only pass the reported network as a
            // preference; updateDefault substitutes the active or any other direct network when
            // the reported one is a VPN or lacks internet.
            callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    updateDefault(app, network);
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                    updateDefault(app, network);
                }

                @Override
                public void onLost(Network network) {
                    // Only a loss of the tracked default triggers a new search. Otherwise
                    // replacement stays null, yet the notify below still resolves a network
                    // itself, because findDirectNetwork with a null preference falls back to the
                    // active network or the first direct one.
                    Network replacement = null;
                    synchronized (LOCK) {
                        if (network.equals(defaultNetwork) && connectivity != null) {
                            replacement = findDirectNetwork(connectivity, null);
                            defaultNetwork = replacement;
                        }
                    }
                    notifyDefaultInterface(app, replacement);
                }
            };
            try {
                // On API 26 and later, callbacks are delivered through a handler on the main
                // looper.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    connectivity.registerDefaultNetworkCallback(callback, new Handler(Looper.getMainLooper()));
                } else {
                    connectivity.registerDefaultNetworkCallback(callback);
                }
                // The active network is only a preference here; if it is a VPN, the first direct
                // network from getAllNetworks is used instead, or null if none exists.
                Network initial = findDirectNetwork(connectivity, connectivity.getActiveNetwork());
                defaultNetwork = initial;
                notifyDefaultInterface(app, initial);
            } catch (Throwable e) {
                Log.w(TAG, "start default network monitor failed", e);
                try {
                    connectivity.unregisterNetworkCallback(callback);
                } catch (Throwable ignore) {
                }
                callback = null;
            }
        }
    }

    /**
     * stop also drops the listener, so after a restart nothing is reported until setListener is
     * called again.
     */
    static void stop(Context context) {
        synchronized (LOCK) {
            if (connectivity != null && callback != null) {
                try {
                    connectivity.unregisterNetworkCallback(callback);
                } catch (Throwable ignore) {
                }
            }
            callback = null;
            listener = null;
            defaultNetwork = null;
        }
    }

    /**
     * Pushes the current snapshot right away, so a new listener does not wait for the next network
     * change. With a null listener, the notify returns without doing anything.
     */
    static void setListener(Context context, InterfaceUpdateListener received) {
        synchronized (LOCK) {
            listener = received;
        }
        notifyDefaultInterface(context.getApplicationContext(), snapshotNetwork());
    }

    /**
     * Each network needs link properties, capabilities, an interface name and direct internet, and
     * its name must match a Java interface; networks failing any check are skipped.
     */
    static NetworkInterfaceIterator interfaces(Context context) throws Exception {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        List<NetworkInterface> result = new ArrayList<>();
        List<java.net.NetworkInterface> javaInterfaces = Collections.list(java.net.NetworkInterface.getNetworkInterfaces());
        if (manager != null) {
            for (Network network : manager.getAllNetworks()) {
                LinkProperties properties = manager.getLinkProperties(network);
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                if (properties == null || capabilities == null || properties.getInterfaceName() == null) {
                    continue;
                }
                if (!isDirectInternet(capabilities)) {
                    continue;
                }
                java.net.NetworkInterface javaInterface = findJavaInterface(javaInterfaces, properties.getInterfaceName());
                if (javaInterface == null) {
                    continue;
                }
                result.add(toBoxInterface(javaInterface, properties, capabilities));
            }
        }
        // When no network qualifies, or there is no manager, every Java interface is listed
        // without capabilities or properties. Such entries take their type from the name, are
        // never marked metered and have no DNS servers.
        if (result.isEmpty()) {
            Enumeration<java.net.NetworkInterface> fallback = java.net.NetworkInterface.getNetworkInterfaces();
            while (fallback != null && fallback.hasMoreElements()) {
                result.add(toBoxInterface(fallback.nextElement(), null, null));
            }
        }
        return new InterfaceArray(result);
    }

    /**
     * The stored default is overwritten even with null when no direct network is found, so
     * onLost's equality check then matches nothing.
     */
    private static void updateDefault(Context context, Network network) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network candidate = manager == null ? null : findDirectNetwork(manager, network);
        synchronized (LOCK) {
            defaultNetwork = candidate;
        }
        notifyDefaultInterface(context, candidate);
    }

    private static Network snapshotNetwork() {
        synchronized (LOCK) {
            return defaultNetwork;
        }
    }

    /**
     * Reports an empty name and index -1 when no direct network or interface name is available.
     * The two trailing booleans are always false, and any exception is logged rather than
     * propagated.
     */
    private static void notifyDefaultInterface(Context context, Network network) {
        InterfaceUpdateListener current;
        synchronized (LOCK) {
            current = listener;
        }
        if (current == null) {
            return;
        }
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network direct = manager == null ? null : findDirectNetwork(manager, network);
            LinkProperties properties = manager == null || direct == null ? null : manager.getLinkProperties(direct);
            if (properties == null || properties.getInterfaceName() == null) {
                current.updateDefaultInterface("", -1, false, false);
                return;
            }
            java.net.NetworkInterface javaInterface = java.net.NetworkInterface.getByName(properties.getInterfaceName());
            // Index stays -1 if Java cannot find an interface by that name, but the name is still
            // reported.
            int index = javaInterface == null ? -1 : javaInterface.getIndex();
            current.updateDefaultInterface(properties.getInterfaceName(), index, false, false);
        } catch (Throwable e) {
            Log.w(TAG, "notify default interface failed", e);
        }
    }

    /**
     * Search order is the preferred network, then the active one, then the first direct entry in
     * getAllNetworks.
     */
    private static Network findDirectNetwork(ConnectivityManager manager, Network preferred) {
        if (manager == null) {
            return null;
        }
        if (isDirectNetwork(manager, preferred)) {
            return preferred;
        }
        Network active = manager.getActiveNetwork();
        if (isDirectNetwork(manager, active)) {
            return active;
        }
        Network[] networks = manager.getAllNetworks();
        if (networks == null) {
            return null;
        }
        for (Network network : networks) {
            if (isDirectNetwork(manager, network)) {
                return network;
            }
        }
        return null;
    }

    private static boolean isDirectNetwork(ConnectivityManager manager, Network network) {
        if (manager == null || network == null) {
            return false;
        }
        return isDirectInternet(manager.getNetworkCapabilities(network));
    }

    /**
     * A network counts as direct only if it has internet, is marked not-VPN and has no VPN
     * transport; null capabilities fail.
     */
    private static boolean isDirectInternet(NetworkCapabilities capabilities) {
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    /**
     * Exact, case-sensitive name match. The caller has already checked that name is non-null.
     */
    private static java.net.NetworkInterface findJavaInterface(List<java.net.NetworkInterface> interfaces, String name) {
        for (java.net.NetworkInterface candidate : interfaces) {
            if (name.equals(candidate.getName())) {
                return candidate;
            }
        }
        return null;
    }

    private static NetworkInterface toBoxInterface(
            java.net.NetworkInterface javaInterface,
            LinkProperties properties,
            NetworkCapabilities capabilities
    ) throws Exception {
        NetworkInterface result = new NetworkInterface();
        result.setName(javaInterface.getName());
        result.setIndex(javaInterface.getIndex());
        result.setMTU(javaInterface.getMTU());
        result.setType(interfaceType(javaInterface.getName(), capabilities));
        // Flags are built from OsConstants bits; an up interface is also marked running.
        int flags = 0;
        if (javaInterface.isUp()) {
            flags |= OsConstants.IFF_UP | OsConstants.IFF_RUNNING;
        }
        if (javaInterface.isLoopback()) {
            flags |= OsConstants.IFF_LOOPBACK;
        }
        if (javaInterface.isPointToPoint()) {
            flags |= OsConstants.IFF_POINTOPOINT;
        }
        if (javaInterface.supportsMulticast()) {
            flags |= OsConstants.IFF_MULTICAST;
        }
        result.setFlags(flags);
        // Metered only when capabilities are present and lack NOT_METERED, so the fallback path
        // always reports false.
        boolean metered = capabilities != null && !capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_NOT_METERED
        );
        result.setMetered(metered);
        List<String> addresses = new ArrayList<>();
        for (InterfaceAddress address : javaInterface.getInterfaceAddresses()) {
            InetAddress inet = address.getAddress();
            if (inet == null || inet.getHostAddress() == null) {
                continue;
            }
            String host = inet.getHostAddress();
            // Cuts a zone suffix, e.g. "fe80::1%wlan0" becomes "fe80::1". A percent at index 0 is
            // left alone because the check needs percent > 0.
            int percent = host.indexOf('%');
            if (percent > 0) {
                host = host.substring(0, percent);
            }
            // Rebuilding IPv6 from the raw bytes yields an address without a scope, so no suffix
            // reappears.
            if (inet instanceof Inet6Address) {
                host = Inet6Address.getByAddress(inet.getAddress()).getHostAddress();
            }
            addresses.add(host + "/" + address.getNetworkPrefixLength());
        }
        result.setAddresses(new StringArray(addresses));
        List<String> dnsServers = new ArrayList<>();
        if (properties != null) {
            for (InetAddress address : properties.getDnsServers()) {
                if (address.getHostAddress() != null) {
                    dnsServers.add(address.getHostAddress());
                }
            }
        }
        result.setDNSServer(new StringArray(dnsServers));
        return result;
    }

    /**
     * Transport wins over name: Wi-Fi 0, cellular 1, ethernet 2. Without a matching transport the
     * name prefix decides, e.g. "rmnet_data0" gives 1, and anything unmatched gives 3.
     */
    private static int interfaceType(String name, NetworkCapabilities capabilities) {
        if (capabilities != null) {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return 0;
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return 1;
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return 2;
            }
        }
        String lower = name == null ? "" : name.toLowerCase();
        if (lower.startsWith("wlan") || lower.startsWith("wifi")) {
            return 0;
        }
        if (lower.startsWith("rmnet")
                || lower.startsWith("ccmni")
                || lower.startsWith("pdp")
                || lower.startsWith("wwan")
                || lower.startsWith("cell")) {
            return 1;
        }
        // The "en" prefix covers names like "enp0s3" as well as "eth0".
        if (lower.startsWith("eth") || lower.startsWith("en")) {
            return 2;
        }
        return 3;
    }

    /**
     * Forward-only cursor over a list. len reports the full size regardless of position, and next
     * past the end throws IndexOutOfBoundsException.
     */
    private static class StringArray implements StringIterator {
        private final List<String> values;
        private int index;

        StringArray(List<String> values) {
            this.values = values;
        }

        @Override
        public boolean hasNext() {
            return index < values.size();
        }

        @Override
        public int len() {
            return values.size();
        }

        @Override
        public String next() {
            return values.get(index++);
        }
    }

    /**
     * Same forward-only cursor for interfaces, without a length method; calling next after hasNext
     * returns false throws.
     */
    private static class InterfaceArray implements NetworkInterfaceIterator {
        private final List<NetworkInterface> values;
        private int index;

        InterfaceArray(List<NetworkInterface> values) {
            this.values = values;
        }

        @Override
        public boolean hasNext() {
            return index < values.size();
        }

        @Override
        public NetworkInterface next() {
            return values.get(index++);
        }
    }
}
