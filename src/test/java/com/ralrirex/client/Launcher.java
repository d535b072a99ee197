package com.ralrirex.client;

import static com.ralrirex.client.MainActivityTest.button;
import static com.ralrirex.client.MainActivityTest.launch;
import static com.ralrirex.client.MainActivityTest.status;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The start, with Robolectric as the app's host (the README's start command; the plain test
 * command leaves it out): launches MainActivity with -Dbootstrap's file, grants VPN consent, taps
 * the endpoint -Dendpoint, plays Android for the services the app starts, and prints the screen
 * once connected and again after disconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  @Test
  public void start() throws Exception {
    String bootstrap = new String(Files.readAllBytes(Paths.get(System.getProperty("bootstrap"))), StandardCharsets.UTF_8);
    ShadowVpnService.setPrepareResult(null);
    MainActivity activity = launch(bootstrap);
    AndroidHost host = new AndroidHost();
    int index = 0;
    while (index < activity.endpoints.size() && !activity.endpoints.get(index).id.equals(System.getProperty("endpoint"))) {
      index++;
    }
    if (index == activity.endpoints.size()) {
      throw new IllegalArgumentException("no online endpoint " + System.getProperty("endpoint") + ": " + status(activity));
    }
    activity.list.getChildAt(index).performClick();
    host.runUntil(() -> !status(activity).startsWith("正在连接"));
    print(activity);
    activity.disconnect.performClick();
    host.runUntil(() -> status(activity).equals("已断开连接。"));
    print(activity);
  }

  private static void print(MainActivity activity) {
    System.out.println("status: " + status(activity));
    for (int i = 0; i < activity.list.getChildCount(); i++) {
      System.out.println("  [" + button(activity, i).replace('\n', ' ') + "]");
    }
  }
}
