/*
 * Builds a launcher screen in code: a status line, a disconnect button and one button per online
 * endpoint. On create, a non-empty bootstrap extra is saved to SecureStore, and without one the
 * saved bootstrap is read back; the online endpoints are then parsed, ordered by health score and
 * rendered. A tap asks for VPN consent when needed and then, on a worker thread, stops the running
 * engine, builds either a sing-box or a WireGuard engine for the endpoint, starts it and records
 * success or failure in the health store. Each background job posts its result text back to the UI
 * thread and redraws the list, so only the UI thread touches the views and the endpoint list.
 */
package com.ralrirex.client;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * The launcher: lists the online endpoints of the bootstrap it was given, or of the one kept in
 * SecureStore, best first, and connects the one tapped.
 */
public class MainActivity extends Activity {
  /**
   * Serves both as the intent extra name and as the SecureStore key, so a bootstrap passed once is
   * what a later launch without the extra reads back.
   */
  private static final String KEY_BOOTSTRAP = "bootstrap";
  /**
   * onActivityResult only acts on a result carrying this request code.
   */
  private static final int REQUEST_VPN = 1;

  /**
   * Package-visible so the tests can read it; render sorts it in place, so the endpoint at each
   * index belongs to the button at the same index in list.
   */
  final List<ProtocolEndpoint> endpoints = new ArrayList<>();
  TextView status;
  Button disconnect;
  LinearLayout list;
  private SecureStore store;
  private EndpointHealthStore health;
  /**
   * Volatile because worker threads from inBackground both read and write it; it is null whenever
   * no tunnel is known to be running.
   */
  private volatile TunnelEngine engine;
  /**
   * Set when consent must be asked first, so onActivityResult knows which endpoint to connect once
   * the user agrees.
   */
  private ProtocolEndpoint pending;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    store = new SecureStore(this);
    health = new EndpointHealthStore(this);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    status = new TextView(this);
    disconnect = new Button(this);
    disconnect.setText("断开连接");
    // The stop runs off the UI thread like a connect, and the job's text becomes the status once
    // the engine is stopped.
    disconnect.setOnClickListener(view -> inBackground(() -> {
      stopEngine();
      return "已断开连接。";
    }));
    list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    root.addView(status);
    root.addView(disconnect);
    root.addView(list);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(root);
    setContentView(scroll);
    // getStringExtra gives null when the activity is launched without the extra; load then falls
    // back to the saved bootstrap.
    load(getIntent().getStringExtra(KEY_BOOTSTRAP));
  }

  private void load(String bootstrap) {
    try {
      if (bootstrap != null && !bootstrap.isEmpty()) {
        store.putString(KEY_BOOTSTRAP, bootstrap);
      } else {
        bootstrap = store.getString(KEY_BOOTSTRAP, "");
      }
      // The saved value defaults to "", so a first launch with no extra stops here with a message
      // and an empty list.
      if (bootstrap.isEmpty()) {
        status.setText("尚未获取节点列表。");
        return;
      }
      // Offline endpoints are dropped here, so a bootstrap whose only node is "offline" leaves the
      // list empty and the status says none are online.
      for (ProtocolEndpoint endpoint : ProtocolEndpoint.listFromBootstrap(new JSONObject(bootstrap))) {
        if (endpoint.isOnline()) {
          endpoints.add(endpoint);
        }
      }
      status.setText(endpoints.isEmpty() ? "没有在线的节点。" : "请选择节点。");
      render();
    } catch (Exception error) {
      status.setText(message(error));
    }
  }

  /**
   * Rebuilds every button on each call; each click handler captures its endpoint, not its
   * position, so a later re-sort cannot send a tap to the wrong endpoint.
   */
  private void render() {
    // Ascending order puts the lowest score first; a recorded failure raises an endpoint's score,
    // so it moves down the list.
    endpoints.sort(Comparator.comparingInt(health::score));
    list.removeAllViews();
    for (ProtocolEndpoint endpoint : endpoints) {
      Button button = new Button(this);
      button.setText(endpoint.label() + "\n" + health.summary(endpoint));
      button.setOnClickListener(view -> connect(endpoint));
      list.addView(button);
    }
  }

  private void connect(ProtocolEndpoint endpoint) {
    // prepare returns an Intent while the user's consent is still needed and null once it has been
    // granted.
    Intent consent = VpnService.prepare(this);
    if (consent != null) {
      // Remembered so onActivityResult can call connect again; on that second call prepare returns
      // null and the connection proceeds.
      pending = endpoint;
      startActivityForResult(consent, REQUEST_VPN);
      return;
    }
    status.setText("正在连接 " + endpoint.displayName() + "…");
    inBackground(() -> {
      try {
        // The previous engine is stopped before the new one is built, so switching from a sing-box
        // endpoint to a WireGuard one leaves sing-box stopped.
        stopEngine();
        JSONObject credentialJson = endpoint.raw.optJSONObject("credential");
        // A missing credential object gives a credential with empty config texts rather than null.
        ProtocolCredential credential = ProtocolCredential.fromJson(credentialJson);
        TunnelEngine next;
        if (endpoint.isSingBox()) {
          // The config is checked before any engine exists; an empty singBoxConfig is passed as
          // null, which the validator refuses with its own message.
          SingBoxConfigValidator.validate(
              endpoint,
              credentialJson == null ? new JSONObject() : credentialJson,
              credential.singBoxConfig.isEmpty() ? null : new JSONObject(credential.singBoxConfig));
          next = new SingBoxEngine(this);
        } else {
          next = new WireGuardEngine(new GoBackend(getApplicationContext()), new WireGuardTunnel(), null);
        }
        next.start(endpoint, credential);
        // The field is assigned only after start returns, so a failed start leaves it null, the
        // old engine already stopped.
        engine = next;
        health.recordSuccess(endpoint, 0);
        return "已连接：" + endpoint.displayName();
      } catch (Exception error) {
        health.recordFailure(endpoint, message(error));
        // Rethrowing lets inBackground show the error as the status; the failure just recorded
        // makes render move this endpoint down.
        throw error;
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A refused consent leaves the status and the pending endpoint as they were.
    if (requestCode == REQUEST_VPN && resultCode == RESULT_OK && pending != null) {
      connect(pending);
    }
  }

  private void stopEngine() throws Exception {
    // The field is read and cleared before stopping, so a second disconnect finds null and does
    // nothing, and a stop that throws still leaves no engine recorded.
    TunnelEngine running = engine;
    engine = null;
    if (running != null) {
      running.stop();
    }
  }

  /** Runs the job on a worker thread, then shows its text, or its error, and the list anew. */
  private void inBackground(Callable<String> job) {
    new Thread(() -> {
      String text;
      try {
        text = job.call();
      } catch (Exception error) {
        // Success and failure both end up as text, so the status is always replaced when a job
        // finishes.
        text = message(error);
      }
      // Copied into a final local so the UI-thread lambda can capture it.
      String shown = text;
      runOnUiThread(() -> {
        status.setText(shown);
        // Redrawn after every job so the health summaries and order reflect the result just
        // recorded.
        render();
      });
    }).start();
  }

  private static String message(Exception error) {
    // When the message is null, toString still gives the exception's class name.
    return error.getMessage() == null ? error.toString() : error.getMessage();
  }

  /** The one WireGuard tunnel that the app brings up. */
  static final class WireGuardTunnel implements Tunnel {
    @Override
    public String getName() {
      return "x2link";
    }

    @Override
    public void onStateChange(Tunnel.State newState) {
    }
  }
}
