/*
 * Runs sing-box through X2LinkSingBoxService. start records a start marker in shared preferences
 * and a "starting" status under a fresh token, then sends the config to the service. It then polls
 * SingBoxStatus until the service reports running or failed for that same token. The token makes
 * start ignore status left by earlier runs. stop sends the stop action, and isRunning asks the
 * service directly.
 */
package com.ralrirex.client;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

class SingBoxEngine implements TunnelEngine {
    private static final String PREFS = "x2link_client";
    /**
     * 80 rounds of 100 ms give about 8 seconds before start reports a timeout.
     */
    private static final int START_WAIT_ROUNDS = 80;
    private final Context context;
    /**
     * Cached flag; start and stop set it, and isRunning overwrites it from the service.
     */
    private boolean running;

    SingBoxEngine(Context context) {
        // Keeps the application context, so the engine does not hold a shorter-lived context
        // passed in.
        this.context = context.getApplicationContext();
    }

    @Override
    public String protocol() {
        return "sing-box";
    }

    @Override
    public void start(ProtocolEndpoint endpoint, ProtocolCredential credential) throws Exception {
        if (credential.singBoxConfig.isEmpty()) {
            throw new Exception(endpoint.protocolLabel() + " 配置为空。");
        }
        // The token is the current milliseconds plus the endpoint id; every status check below
        // compares against it.
        String token = SingBoxStatus.newToken(endpoint);
        markStart(token, endpoint, credential);
        SingBoxStatus.starting(context, token, endpoint);
        Intent startIntent = new Intent(context, X2LinkSingBoxService.class)
                .setAction(X2LinkSingBoxService.ACTION_START)
                .putExtra("config", credential.singBoxConfig)
                .putExtra("endpointId", endpoint.id)
                .putExtra("endpoint", endpoint.displayName())
                .putExtra("protocol", endpoint.protocolLabel())
                .putExtra("token", token);
        // From Android O on, a service started from the background must go through
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(startIntent);
        } else {
            context.startService(startIntent);
        }

        // The initial read only gives status a value; each loop round reads again.
        SingBoxStatus.Snapshot status = SingBoxStatus.read(context);
        for (int i = 0; i < START_WAIT_ROUNDS; i++) {
            status = SingBoxStatus.read(context);
            if (token.equals(status.token) && SingBoxStatus.STATE_RUNNING.equals(status.state)) {
                break;
            }
            // A failure under this token throws the service's message, or a generic one if the
            // message is empty.
            if (token.equals(status.token) && SingBoxStatus.STATE_FAILED.equals(status.state)) {
                throw new Exception(status.message.isEmpty()
                        ? endpoint.protocolLabel() + " 内核启动失败。"
                        : status.message);
            }
            Thread.sleep(100L);
        }

        // Anything other than running under this token after the loop fails, including still
        // starting, stopped, or a foreign token. In that case the start marker stays in
        // preferences.
        if (!token.equals(status.token) || !SingBoxStatus.STATE_RUNNING.equals(status.state)) {
            throw new Exception(endpoint.protocolLabel() + " 内核启动超时或已退出。");
        }
        clearStartMarker();
        running = true;
    }

    @Override
    public void stop() {
        Intent stopIntent = new Intent(context, X2LinkSingBoxService.class)
                .setAction(X2LinkSingBoxService.ACTION_STOP);
        context.startService(stopIntent);
        // Cleared immediately, without waiting for the service to confirm the stop.
        running = false;
    }

    @Override
    public boolean isRunning() {
        running = X2LinkSingBoxService.isRunning(context);
        return running;
    }

    /**
     * Records only the config length, not its content, alongside the time, token and an endpoint
     * summary.
     */
    private void markStart(String token, ProtocolEndpoint endpoint, ProtocolCredential credential) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("singboxStartMarker", String.valueOf(System.currentTimeMillis()))
                .putString("singboxStartToken", token)
                .putString("singboxLastEndpoint", endpoint.id + " " + endpoint.region + " " + endpoint.protocolLabel())
                .putString("singboxLastConfigSize", String.valueOf(credential.singBoxConfig.length()))
                .apply();
    }

    private void clearStartMarker() {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("singboxStartMarker").apply();
    }
}
