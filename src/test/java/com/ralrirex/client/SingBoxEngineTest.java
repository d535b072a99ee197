/*
 * Tests SingBoxEngine under Robolectric against the libbox core used in this build. They check
 * that a start brings the core up in the service and records its state, and that each failure
 * surfaces as the exception start throws. Each start runs on a worker thread while the test thread
 * keeps driving AndroidHost.runUntil until that task is done. The test then reads SingBoxStatus
 * for what the service wrote.
 */
package com.ralrirex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SingBoxEngineTest {
  /**
   * A tun inbound, a local mixed inbound and a trojan outbound tagged proxy. The core resolves
   * that outbound's server, so swapping localhost for an unresolvable name turns a good start into
   * a lookup failure.
   */
  static final String CONFIG = "{\"inbounds\":[{\"type\":\"tun\",\"address\":[\"172.19.0.1/30\"],\"mtu\":1500},"
      + "{\"type\":\"mixed\",\"tag\":\"x2link-mixed\",\"listen\":\"127.0.0.1\",\"listen_port\":39080}],"
      + "\"outbounds\":[{\"type\":\"trojan\",\"tag\":\"proxy\",\"server\":\"localhost\",\"server_port\":443,"
      + "\"password\":\"p\",\"tls\":{\"enabled\":true}}]}";
  private final Context app = RuntimeEnvironment.getApplication();
  private final AndroidHost host = new AndroidHost();
  private final SingBoxEngine engine = new SingBoxEngine(app);

  @Test
  public void startsTheCoreInTheServiceAndStopsIt() throws Exception {
    assertNull(start(CONFIG));
    SingBoxStatus.Snapshot status = SingBoxStatus.read(app);
    assertEquals(SingBoxStatus.STATE_RUNNING, status.state);
    // The status token must equal the one saved under singboxStartToken, which ties the status to
    // this start and not an earlier one. The endpoint id e1 comes from the endpoint that start
    // builds.
    assertEquals(app.getSharedPreferences("x2link_client", 0).getString("singboxStartToken", ""), status.token);
    assertEquals("e1", status.endpointId);
    assertTrue(engine.isRunning());

    engine.stop();
    // stop is not assumed to have finished when it returns; the host runs until the engine reports
    // it is not running, and only then is the stopped state read.
    host.runUntil(() -> !engine.isRunning());
    assertEquals(SingBoxStatus.STATE_STOPPED, SingBoxStatus.read(app).state);
  }

  @Test
  public void aFailedStartThrowsTheServiceMessage() throws Exception {
    Exception error = start("not json");
    assertEquals(SingBoxStatus.STATE_FAILED, SingBoxStatus.read(app).state);
    assertEquals(SingBoxStatus.read(app).message, error.getMessage());
    assertFalse(engine.isRunning());
    // The core resolves its server through the DNS transport that the service registered.
    assertEquals("lookup no-such-host.invalid: rcode 3",
        start(CONFIG.replace("localhost", "no-such-host.invalid")).getMessage());
    assertEquals("Trojan 配置为空。", start("").getMessage());
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
  }

  /** Starts the engine as the app does, with the host playing Android; gives what start threw. */
  private Exception start(String config) throws Exception {
    ProtocolEndpoint endpoint = ProtocolEndpoint.fromJson(new JSONObject("{\"id\":\"e1\",\"protocol\":\"trojan\"}"));
    ProtocolCredential credential = ProtocolCredential.fromJson(new JSONObject().put("singBoxConfig", config));
    FutureTask<Void> started = new FutureTask<>(() -> {
      engine.start(endpoint, credential);
      return null;
    });
    // engine.start blocks, so it gets its own thread; an exception it throws comes back as the
    // cause of ExecutionException from get and is returned, not rethrown.
    new Thread(started).start();
    host.runUntil(started::isDone);
    try {
      started.get();
      return null;
    } catch (ExecutionException error) {
      return (Exception) error.getCause();
    }
  }
}
