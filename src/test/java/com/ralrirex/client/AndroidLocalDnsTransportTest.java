/*
 * Checks AndroidLocalDnsTransport through the fields it writes into each fresh ExchangeContext,
 * read back with told. lookup answers by address family ("ip4", "ip6" or "ip") and gives error
 * code 3 for unknown names or when no address of the family exists. exchange gives error code 4
 * while the device has no direct network, even with a VPN network present, and answers once a
 * Wi-Fi network is added.
 */
package com.ralrirex.client;

import static com.ralrirex.client.AndroidHost.addNetwork;
import static com.ralrirex.client.AndroidHost.told;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.NetworkCapabilities;

import io.nekohasekai.libbox.ExchangeContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidLocalDnsTransportTest {
  private final AndroidLocalDnsTransport transport = new AndroidLocalDnsTransport(RuntimeEnvironment.getApplication());

  @Test
  public void lookupKeepsTheAskedFamily() throws Exception {
    // "ip" returns both families joined by a newline, IPv4 first.
    assertEquals("127.0.0.1", told(lookup("ip4", "localhost"), "success"));
    assertEquals("0:0:0:0:0:0:0:1", told(lookup("ip6", "localhost"), "success"));
    assertEquals("127.0.0.1\n0:0:0:0:0:0:0:1", told(lookup("ip", "localhost"), "success"));
    addNetwork(100, "wlan0", NetworkCapabilities.TRANSPORT_WIFI);
    // Adding a direct network does not change what lookup returns for localhost.
    assertEquals("127.0.0.1", told(lookup("ip4", "localhost"), "success"));
  }

  @Test
  public void anUnknownNameOrNoAddressOfTheFamilyIsNxdomain() throws Exception {
    ExchangeContext unknown = lookup("ip4", "no-such-host.invalid");
    assertNull(told(unknown, "success"));
    assertEquals(3, told(unknown, "errorCode"));
    // An IPv4 literal asked for as "ip6" has no address of that family, so it gets the same error
    // code as an unknown name.
    assertEquals(3, told(lookup("ip6", "127.0.0.1"), "errorCode"));
  }

  @Test
  public void exchangeAnswersOnlyThroughADirectNetwork() throws Exception {
    byte[] query = {0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0};
    assertEquals(4, told(exchange(query), "errorCode"));
    addNetwork(101, "tun0", NetworkCapabilities.TRANSPORT_VPN);
    // A VPN network alone still gives error code 4, so exchange does not answer through the
    // tunnel.
    assertEquals(4, told(exchange(query), "errorCode"));

    addNetwork(102, "wlan0", NetworkCapabilities.TRANSPORT_WIFI);
    ExchangeContext answered = exchange(query);
    byte[] answer = (byte[]) told(answered, "rawAnswer");
    // The answer begins with the same two bytes as the query.
    assertEquals(0x1234, ((answer[0] & 0xff) << 8) | (answer[1] & 0xff));
    assertEquals(0x81, answer[2] & 0xff);
    assertEquals(0, told(answered, "errorCode"));
  }

  /**
   * A new context for each call keeps results from earlier calls out of the check.
   */
  private ExchangeContext lookup(String network, String domain) {
    ExchangeContext context = new ExchangeContext();
    transport.lookup(context, network, domain);
    return context;
  }

  private ExchangeContext exchange(byte[] message) {
    ExchangeContext context = new ExchangeContext();
    transport.exchange(context, message);
    return context;
  }
}
