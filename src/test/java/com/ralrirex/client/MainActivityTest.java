/*
 * Runs MainActivity under Robolectric with examples/bootstrap.json, which lists a Trojan endpoint
 * and a WireGuard endpoint, while AndroidHost delivers the service starts the app makes. One test
 * follows the consent request, a sing-box connect, a switch to WireGuard and a disconnect. Another
 * checks that a refused config shows the validator's message and drops the endpoint to last place.
 * A third checks that the bootstrap persists between launches. The launch, status and button
 * helpers are static so other test classes can reuse them.
 */
package com.ralrirex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final AndroidHost host = new AndroidHost();

  @Test
  public void listsTheEndpointsBestFirstAndConnectsTheOneTapped() throws Exception {
    MainActivity activity = launch(example());
    assertEquals(2, activity.list.getChildCount());
    // Trojan at 20 ms ranks above WireGuard at 10 ms because WireGuard's score carries an extra
    // 80, as ProtocolEndpointTest shows with 115 against 35.
    assertEquals("本机  Trojan  Trojan  20ms\n成功率 --，成功 0 次，失败 0 次", button(activity, 0));
    assertTrue(button(activity, 1).startsWith("本机  WireGuard  WireGuard  10ms"));

    activity.list.getChildAt(0).performClick();
    // prepare still asks for consent here, so the first tap only opens the consent request.
    Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
    // With prepare now returning null, the retry from onActivityResult goes straight to
    // connecting.
    ShadowVpnService.setPrepareResult(null);
    shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
    // The connect runs on a worker thread and the service start must be delivered by the host, so
    // the test waits instead of asserting at once.
    host.runUntil(() -> status(activity).startsWith("已连接"));
    assertEquals("已连接：本机  Trojan  Trojan", status(activity));
    assertTrue(button(activity, 0).contains("成功 1 次"));
    // isRunning reads the status the service reported after starting the core.
    assertTrue(X2LinkSingBoxService.isRunning(activity));

    activity.list.getChildAt(1).performClick();
    host.runUntil(() -> status(activity).startsWith("已连接：本机  WireGuard"));
    // Connecting WireGuard stopped the sing-box engine first, so the service has reported stopped.
    assertEquals(SingBoxStatus.STATE_STOPPED, SingBoxStatus.read(activity).state);
    activity.disconnect.performClick();
    host.runUntil(() -> status(activity).equals("已断开连接。"));
  }

  @Test
  public void aRefusedConfigShowsTheValidatorMessageAndRanksTheEndpointLast() throws Exception {
    ShadowVpnService.setPrepareResult(null);
    // Changing the local port from 39080 to 1080 makes the validator refuse the local mixed
    // inbound.
    MainActivity activity = launch(example().replace("\"listen_port\": 39080", "\"listen_port\": 1080"));
    activity.list.getChildAt(0).performClick();
    host.runUntil(() -> status(activity).startsWith("Trojan"));
    assertEquals("Trojan 缺少本地 mixed/socks inbound。", status(activity));
    // The recorded failure raises Trojan's score, so it falls behind WireGuard to second place.
    assertTrue(button(activity, 1).startsWith("本机  Trojan  Trojan  20ms\n成功率 0%，成功 0 次，失败 1 次"));
  }

  @Test
  public void aLaunchWithoutABootstrapShowsTheKeptOneOrSaysThereIsNone() throws Exception {
    // With nothing saved and no extra, the screen reports that no list has been fetched.
    assertEquals("尚未获取节点列表。", status(launch(null)));
    launch(example());
    // The previous launch saved the example, so a launch without a bootstrap still lists both
    // endpoints.
    assertEquals(2, launch(null).list.getChildCount());
    assertEquals("没有在线的节点。", status(launch("{\"nodes\":[{\"id\":\"n\",\"status\":\"offline\"}]}")));
  }

  static String example() throws Exception {
    // The path is relative to the working directory the tests run in.
    return new String(Files.readAllBytes(Paths.get("examples/bootstrap.json")), StandardCharsets.UTF_8);
  }

  static MainActivity launch(String bootstrap) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    // setup runs the activity through create, so load has already filled the list when this
    // returns.
    return Robolectric.buildActivity(MainActivity.class, intent.putExtra("bootstrap", bootstrap)).setup().get();
  }

  static String status(MainActivity activity) {
    return activity.status.getText().toString();
  }

  static String button(MainActivity activity, int index) {
    return ((android.widget.Button) activity.list.getChildAt(index)).getText().toString();
  }
}
