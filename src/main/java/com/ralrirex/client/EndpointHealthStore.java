/*
 * Keeps per-endpoint health statistics in a private SharedPreferences file: success and failure
 * counts, last probe latency, and the time and message of the last failure. score combines these
 * with the endpoint's own score and a per-protocol bias into one non-negative cost, where
 * failures, slow probes and an active cooldown raise the value and successes lower it.
 * recordSuccess, recordFailure, recordProbe and clearFailure are the only writers, and each key is
 * built from the sanitized endpoint id plus a suffix. Passing a new non-empty health version to
 * the constructor wipes every stored statistic.
 */
package com.ralrirex.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

final class EndpointHealthStore {
  private static final String PREFS = "x2link_endpoint_health";
  private static final String KEY_HEALTH_VERSION = "health_version";
  /**
   * Cooldown grows by five minutes per recorded failure and is capped at twenty minutes.
   */
  private static final long BASE_COOLDOWN_MS = 5 * 60 * 1000L;
  private static final long MAX_COOLDOWN_MS = 20 * 60 * 1000L;

  private final SharedPreferences prefs;

  EndpointHealthStore(Context context) {
    this(context, "");
  }

  EndpointHealthStore(Context context, String healthVersion) {
    prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // A different non-empty version clears all stats and stores the new version; a null or empty
    // version leaves existing data untouched.
    if (healthVersion != null
        && !healthVersion.isEmpty()
        && !healthVersion.equals(prefs.getString(KEY_HEALTH_VERSION, ""))) {
      prefs.edit()
          .clear()
          .putString(KEY_HEALTH_VERSION, healthVersion)
          .apply();
    }
  }

  /**
   * Example: endpoint score 150, VLESS bias 15, probe 300ms against a declared 100ms gives +200
   * (clamped to -120..500), two failures add 180 and three successes subtract 105, for a total of
   * 440.
   */
  int score(ProtocolEndpoint endpoint) {
    int protocolScore = endpoint.score() + protocolPenalty(endpoint);
    int probeMs = lastProbeMs(endpoint);
    if (probeMs > 0) {
      protocolScore += Math.max(-120, Math.min(500, probeMs - endpoint.latencyMs));
    }
    // The 20,000 added during cooldown outweighs every other term combined.
    if (isCoolingDown(endpoint)) {
      protocolScore += 20_000;
    }
    // The failure term stops growing at 500 (six failures would give 540), and the success credit
    // at 220 (seven successes would give 245).
    protocolScore += Math.min(500, failureCount(endpoint) * 90);
    protocolScore -= Math.min(220, successCount(endpoint) * 35);
    return Math.max(0, protocolScore);
  }

  boolean isCoolingDown(ProtocolEndpoint endpoint) {
    long failedAt = prefs.getLong(key(endpoint, "last_failure_at"), 0);
    if (failedAt <= 0) {
      return false;
    }
    // Example: three failures give 15 minutes and five give 20 (capped). A failure time stored
    // with a zero count still yields five minutes through max(1, ...).
    long cooldown = Math.min(MAX_COOLDOWN_MS, BASE_COOLDOWN_MS * Math.max(1, failureCount(endpoint)));
    return System.currentTimeMillis() - failedAt < cooldown;
  }

  /**
   * Clears the failure time, so any cooldown ends, but leaves the failure count as it was. A
   * non-positive latency keeps the previous probe value.
   */
  void recordSuccess(ProtocolEndpoint endpoint, int latencyMs) {
    if (endpoint == null) {
      return;
    }
    prefs.edit()
        .putInt(key(endpoint, "success_count"), successCount(endpoint) + 1)
        .putLong(key(endpoint, "last_success_at"), System.currentTimeMillis())
        .putInt(key(endpoint, "last_probe_ms"), latencyMs > 0 ? latencyMs : lastProbeMs(endpoint))
        .remove(key(endpoint, "last_failure_at"))
        .remove(key(endpoint, "last_failure_message"))
        .apply();
  }

  /**
   * The fresh timestamp restarts the cooldown, and the larger count lengthens it.
   */
  void recordFailure(ProtocolEndpoint endpoint, String reason) {
    if (endpoint == null) {
      return;
    }
    prefs.edit()
        .putInt(key(endpoint, "failure_count"), failureCount(endpoint) + 1)
        .putLong(key(endpoint, "last_failure_at"), System.currentTimeMillis())
        .putString(key(endpoint, "last_failure_message"), reason == null ? "" : reason)
        .apply();
  }

  void recordProbe(ProtocolEndpoint endpoint, int latencyMs) {
    // Non-positive latencies are ignored, so a failed probe never overwrites a real measurement.
    if (endpoint == null || latencyMs <= 0) {
      return;
    }
    prefs.edit()
        .putInt(key(endpoint, "last_probe_ms"), latencyMs)
        .putLong(key(endpoint, "last_probe_at"), System.currentTimeMillis())
        .apply();
  }

  /**
   * Ends the cooldown without touching the success or failure counts.
   */
  void clearFailure(ProtocolEndpoint endpoint) {
    if (endpoint == null) {
      return;
    }
    prefs.edit()
        .remove(key(endpoint, "last_failure_at"))
        .remove(key(endpoint, "last_failure_message"))
        .apply();
  }

  double successRate(ProtocolEndpoint endpoint) {
    int success = successCount(endpoint);
    int failure = failureCount(endpoint);
    int total = success + failure;
    // Returns 0 when nothing has been recorded, to avoid dividing by zero.
    return total == 0 ? 0 : (double) success / total;
  }

  String summary(ProtocolEndpoint endpoint) {
    int success = successCount(endpoint);
    int failure = failureCount(endpoint);
    int probe = lastProbeMs(endpoint);
    // Shows "--" when there is no data; otherwise a rounded percentage, for example 3 successes
    // and 1 failure give "75%".
    String rate = success + failure == 0 ? "--" : String.format(Locale.CHINA, "%.0f%%", successRate(endpoint) * 100);
    return "成功率 " + rate
        + "，成功 " + success + " 次"
        + "，失败 " + failure + " 次"
        + (probe > 0 ? "，测速 " + probe + "ms" : "");
  }

  /**
   * A fixed additive bias per protocol, with 100 for unrecognized ones. WireGuard's 40 comes on
   * top of the 80 already in ProtocolEndpoint.score.
   */
  private int protocolPenalty(ProtocolEndpoint endpoint) {
    if (endpoint.isWireGuard()) {
      return 40;
    }
    if (ProtocolEndpoint.TROJAN.equals(endpoint.protocol)) {
      return 5;
    }
    if (ProtocolEndpoint.SHADOWSOCKS.equals(endpoint.protocol)) {
      return 10;
    }
    if (ProtocolEndpoint.VLESS.equals(endpoint.protocol)) {
      return 15;
    }
    if (ProtocolEndpoint.HYSTERIA2.equals(endpoint.protocol)) {
      return 25;
    }
    if (ProtocolEndpoint.NAIVE.equals(endpoint.protocol)) {
      return 35;
    }
    return 100;
  }

  private int successCount(ProtocolEndpoint endpoint) {
    return prefs.getInt(key(endpoint, "success_count"), 0);
  }

  private int failureCount(ProtocolEndpoint endpoint) {
    return prefs.getInt(key(endpoint, "failure_count"), 0);
  }

  private int lastProbeMs(ProtocolEndpoint endpoint) {
    return prefs.getInt(key(endpoint, "last_probe_ms"), 0);
  }

  /**
   * Characters outside [A-Za-z0-9_.-] become underscores, so "node 1/hy2" gives
   * "node_1_hy2_success_count". A null endpoint or id maps to "unknown", so all such endpoints
   * share one set of stats.
   */
  private String key(ProtocolEndpoint endpoint, String suffix) {
    String id = endpoint == null || endpoint.id == null ? "unknown" : endpoint.id;
    return id.replaceAll("[^A-Za-z0-9_.-]", "_") + "_" + suffix;
  }
}
