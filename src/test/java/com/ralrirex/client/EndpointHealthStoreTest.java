/*
 * Checks EndpointHealthStore scoring, summaries and versioning for two trojan endpoints with
 * latency 50 and load 10, which start at a score of 65. A failure starts a cooldown and raises the
 * score so the endpoint ranks lower; a success ends the cooldown. A probe shifts the score within
 * limits and adds its time to the summary. A store opened under a different health version no
 * longer sees earlier records.
 */
package com.ralrirex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EndpointHealthStoreTest {
  private final Context app = RuntimeEnvironment.getApplication();
  private final ProtocolEndpoint a = endpoint("a");
  private final ProtocolEndpoint b = endpoint("b");

  @Test
  public void failureCoolsDownAndRanksLowerUntilASuccess() {
    EndpointHealthStore health = new EndpointHealthStore(app);
    assertEquals(65, health.score(a));
    health.recordFailure(a, "timeout");
    assertTrue(health.isCoolingDown(a));
    // A higher score ranks lower, since MainActivity sorts in ascending order.
    assertTrue(health.score(a) > health.score(b));
    health.recordSuccess(a, 0);
    assertFalse(health.isCoolingDown(a));
    // After one failure and one success the expected score is 120, written as 65 + 90 - 35; the
    // failure still counts after the cooldown ends.
    assertEquals(65 + 90 - 35, health.score(a));
    assertEquals("成功率 50%，成功 1 次，失败 1 次", health.summary(a));
    // With no attempts the rate shows "--" rather than a percentage.
    assertEquals("成功率 --，成功 0 次，失败 0 次", health.summary(b));
  }

  @Test
  public void probeShiftsTheScoreWithinBounds() {
    EndpointHealthStore health = new EndpointHealthStore(app);
    health.recordProbe(a, 90);
    // A 90 ms probe adds 40 and a 1 ms probe takes off 49, each matching the probe time minus 50.
    assertEquals(65 + 40, health.score(a));
    assertEquals("成功率 --，成功 0 次，失败 0 次，测速 90ms", health.summary(a));
    health.recordProbe(a, 5000);
    // A 5000 ms probe adds only 500, so the shift stops at that bound.
    assertEquals(65 + 500, health.score(a));
    health.recordProbe(b, 1);
    assertEquals(65 - 49, health.score(b));
  }

  @Test
  public void aNewHealthVersionClearsWhatWasRecorded() {
    new EndpointHealthStore(app, "v1").recordFailure(a, "x");
    assertTrue(new EndpointHealthStore(app, "v1").isCoolingDown(a));
    // The constructor without a version sees the record made under "v1".
    assertTrue(new EndpointHealthStore(app).isCoolingDown(a));
    // Opening under "v2" clears the record, so the cooldown is gone.
    assertFalse(new EndpointHealthStore(app, "v2").isCoolingDown(a));
  }

  /**
   * Wraps the checked JSON exception so the helper can initialize fields.
   */
  private static ProtocolEndpoint endpoint(String id) {
    try {
      return ProtocolEndpoint.fromJson(new JSONObject()
          .put("id", id).put("protocol", "trojan").put("latency", 50).put("load", 10));
    } catch (Exception error) {
      throw new AssertionError(error);
    }
  }
}
