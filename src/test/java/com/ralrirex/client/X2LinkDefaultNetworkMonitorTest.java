/*
 * Tests how X2LinkSingBoxService reports networks to the core, using Robolectric's
 * ConnectivityManager shadow with networks added through AndroidHost.addNetwork. The default
 * interface monitor passes on only a non-VPN default, giving its name and the index Java's
 * NetworkInterface knows, else -1. getInterfaces lists the direct networks Java knows, and falls
 * back to every Java interface when there are none. Each test clears the monitor's static
 * ConnectivityManager first and closes the monitor after.
 */
package com.ralrirex.client;

import static com.ralrirex.client.AndroidHost.addNetwork;
import static com.ralrirex.client.AndroidHost.told;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import io.nekohasekai.libbox.NetworkInterfaceIterator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class X2LinkDefaultNetworkMonitorTest {
  private final ConnectivityManager manager =
      RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
  private final X2LinkSingBoxService service = Robolectric.setupService(X2LinkSingBoxService.class);
  private final List<String> defaults = new ArrayList<>();

  @Before
  public void forgetTheManagerOfAnEarlierTestsApplication() throws Exception {
    // The field is static, so without this a manager from an earlier test's application would be
    // reused.
    Field connectivity = X2LinkDefaultNetworkMonitor.class.getDeclaredField("connectivity");
    connectivity.setAccessible(true);
    connectivity.set(null, null);
  }

  @After
  public void stop() {
    service.closeDefaultInterfaceMonitor(null);
  }

  @Test
  public void tellsTheCoreTheDirectDefaultInterfaceOnly() throws Exception {
    Network vpn = addNetwork(200, "tun0", NetworkCapabilities.TRANSPORT_VPN);
    service.startDefaultInterfaceMonitor((name, index, expensive, constrained) -> defaults.add(name + "#" + index));
    // Only a VPN network exists, so the core is told an empty name and index -1.
    assertEquals("#-1", last());

    Network lo = addNetwork(201, "lo", NetworkCapabilities.TRANSPORT_WIFI);
    ConnectivityManager.NetworkCallback callback = shadowOf(manager).getNetworkCallbacks().iterator().next();
    callback.onAvailable(lo);
    String loopback = "lo#" + java.net.NetworkInterface.getByName("lo").getIndex();
    assertEquals(loopback, last());
    callback.onCapabilitiesChanged(vpn, manager.getNetworkCapabilities(vpn));
    // A capability change on the VPN network leaves the reported default as it was.
    assertEquals(loopback, last());

    addNetwork(202, "wlan9", NetworkCapabilities.TRANSPORT_CELLULAR);
    shadowOf(manager).removeNetwork(lo);
    callback.onLost(lo);
    // wlan9 exists in the shadow but not on the machine running the tests, so Java gives it no
    // index and -1 is sent.
    assertEquals("wlan9#-1", last());

    service.closeDefaultInterfaceMonitor(null);
    assertTrue(shadowOf(manager).getNetworkCallbacks().isEmpty());
  }

  @Test
  public void listsDirectNetworksThatJavaKnowsElseEveryInterface() throws Exception {
    List<String> every = new ArrayList<>();
    for (java.net.NetworkInterface known : Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
      every.add(known.getName());
    }
    assertEquals(every, names());
    addNetwork(300, "tun0", NetworkCapabilities.TRANSPORT_VPN);
    addNetwork(301, "wlan9", NetworkCapabilities.TRANSPORT_WIFI);
    assertEquals(every, names());
    addNetwork(302, "lo", NetworkCapabilities.TRANSPORT_WIFI);
    // Of the three networks only lo is both direct and known to Java, so it alone is listed.
    // Before it, tun0 was a VPN and wlan9 was unknown to Java, which left the full fallback list.
    assertEquals(List.of("lo"), names());
  }

  private String last() {
    return defaults.get(defaults.size() - 1);
  }

  private List<String> names() throws Exception {
    List<String> names = new ArrayList<>();
    for (NetworkInterfaceIterator all = service.getInterfaces(); all.hasNext(); ) {
      names.add((String) told(all.next(), "name"));
    }
    return names;
  }
}
