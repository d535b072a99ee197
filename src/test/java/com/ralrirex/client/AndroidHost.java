/*
 * Drives the Android side that Robolectric leaves to the test: runUntil repeatedly checks a
 * condition, delivers every service start the app queued, runs the main looper and sleeps briefly
 * so worker threads can progress, failing after about 20 seconds. Each service class is created
 * once and kept, so later intents reach the same instance. addNetwork registers a fake connected
 * network whose capabilities mark it as direct or as a VPN, and told reads a private field from a
 * libbox object by reflection.
 */
package com.ralrirex.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Plays Android for the tests and the start: creates each service that the app starts, hands it
 * the intents, and runs the main looper, until a condition holds.
 */
final class AndroidHost {
  /**
   * Keyed by class name so a stop intent reaches the instance that handled the start and still
   * holds the start's token and endpoint.
   */
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

  void runUntil(BooleanSupplier done) throws Exception {
    // The deadline is only checked between rounds, so one slow round can overrun it.
    long deadline = System.currentTimeMillis() + 20_000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("timed out");
      }
      Intent intent;
      // All queued starts are drained each round, in the order the app made them.
      while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
          // The first intent for a class builds and creates the service; later ones reuse it.
          service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
          services.put(name, service);
        }
        // Every start is delivered with flags 0 and start id 1.
        service.withIntent(intent).startCommand(0, 1);
      }
      // Runs tasks posted to the main thread, such as MainActivity's runOnUiThread updates, which
      // the conditions read through the status text.
      shadowOf(Looper.getMainLooper()).idle();
      // Gives worker threads time to post their results before the condition is checked again.
      Thread.sleep(20);
    }
  }

  /** Adds a network with internet to the device: a direct one, or a VPN for TRANSPORT_VPN. */
  static Network addNetwork(int netId, String interfaceName, int transport) {
    ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    Network network = ShadowNetwork.newInstance(netId);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addTransportType(transport);
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    // Internet is always granted; NOT_VPN is removed only for a VPN, so code filtering on NOT_VPN
    // can tell the two kinds apart.
    if (transport == NetworkCapabilities.TRANSPORT_VPN) {
      shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
    } else {
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
    }
    LinkProperties properties = new LinkProperties();
    properties.setInterfaceName(interfaceName);
    // The NetworkInfo always says connected Wi-Fi, even for a VPN; only the capabilities carry the
    // real transport.
    shadowOf(manager).addNetwork(network, ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    shadowOf(manager).setNetworkCapabilities(network, capabilities);
    shadowOf(manager).setLinkProperties(network, properties);
    return network;
  }

  /** What the app told one of libbox's objects, which only the core reads. */
  static Object told(Object libboxObject, String field) throws Exception {
    // getDeclaredField sees only fields declared on the object's own class, not inherited ones; an
    // unknown name throws NoSuchFieldException.
    Field value = libboxObject.getClass().getDeclaredField(field);
    value.setAccessible(true);
    return value.get(libboxObject);
  }
}
