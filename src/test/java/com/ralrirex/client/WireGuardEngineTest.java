/*
 * Tests WireGuardEngine with a real GoBackend and tunnel under Robolectric. A good config brings
 * the tunnel UP and stop takes it DOWN. A bad or empty config throws before the engine counts as
 * running. The optional transformer sees the parsed Config and decides what comes up, and a null
 * result fails the start. The config uses a fresh key pair for the interface and another for the
 * peer.
 */
package com.ralrirex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.config.BadConfigException;
import com.wireguard.crypto.KeyPair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class WireGuardEngineTest {
  private final Context app = RuntimeEnvironment.getApplication();
  private final GoBackend backend = new GoBackend(app);
  private final Tunnel tunnel = new MainActivity.WireGuardTunnel();
  private final KeyPair keys = new KeyPair();
  private final String config = "[Interface]\nPrivateKey = " + keys.getPrivateKey().toBase64()
      + "\nAddress = 10.7.0.2/32\nDNS = 10.7.0.1\n\n[Peer]\nPublicKey = " + new KeyPair().getPublicKey().toBase64()
      + "\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:51820\n";

  @Before
  public void grantVpnConsentAndCreateTheService() {
    // A null prepare result means VPN consent is already given, so the backend has nothing to ask
    // for.
    ShadowVpnService.setPrepareResult(null);
    Robolectric.setupService(GoBackend.VpnService.class);
  }

  @Test
  public void startBringsTheTunnelUpAndStopTakesItDown() throws Exception {
    // With a null transformer the tunnel still comes up.
    WireGuardEngine engine = new WireGuardEngine(backend, tunnel, null);
    engine.start(null, credential(config));
    assertTrue(engine.isRunning());
    assertEquals(Tunnel.State.UP, backend.getState(tunnel));
    engine.stop();
    assertFalse(engine.isRunning());
    assertEquals(Tunnel.State.DOWN, backend.getState(tunnel));
  }

  @Test
  public void aBadConfigNeverTouchesTheTunnel() throws Exception {
    WireGuardEngine engine = new WireGuardEngine(backend, tunnel, null);
    failsWith("WireGuard 配置为空。", engine, "");
    try {
      // An unparsable key makes the library's BadConfigException reach the caller as it is, not
      // wrapped in another exception.
      engine.start(null, credential("[Interface]\nPrivateKey = nonsense\n"));
      fail();
    } catch (BadConfigException expected) {
      assertFalse(engine.isRunning());
    }
  }

  @Test
  public void theTransformerDecidesWhatComesUp() throws Exception {
    List<Config> handed = new ArrayList<>();
    WireGuardEngine engine = new WireGuardEngine(backend, tunnel, parsed -> {
      handed.add(parsed);
      return null;
    });
    // The transformer returns null, which must fail the start; only the failure itself is checked.
    // The Config it was handed shows what the parser made of the text.
    failsWith(null, engine, config);
    assertEquals(keys.getPrivateKey(), handed.get(0).getInterface().getKeyPair().getPrivateKey());
    assertFalse(engine.isRunning());
    new WireGuardEngine(backend, tunnel, parsed -> parsed).start(null, credential(config));
    assertSame(Tunnel.State.UP, backend.getState(tunnel));
  }

  /**
   * fail() throws AssertionError, an Error rather than an Exception, so the catch lets it through
   * and a start that does not throw still fails the test. A null message skips the message check.
   */
  private static void failsWith(String message, WireGuardEngine engine, String config) throws Exception {
    try {
      engine.start(null, credential(config));
      fail();
    } catch (Exception error) {
      if (message != null) {
        assertEquals(message, error.getMessage());
      }
    }
  }

  private static ProtocolCredential credential(String config) throws Exception {
    return ProtocolCredential.fromJson(new JSONObject().put("wireGuardConfig", config));
  }
}
