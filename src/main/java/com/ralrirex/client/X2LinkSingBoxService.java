/*
 * Runs the sing-box core inside a VpnService, driven by two intent actions. A start closes any
 * earlier core, keeps the token, endpoint and protocol from the extras, goes foreground, builds
 * the core from the config extra with this service as its platform, starts it and reports running
 * or failed through SingBoxStatus. A stop closes the core, reports stopped under the token kept
 * from the last start, removes the notification and stops the service. As the core's platform, it
 * hands interface monitoring to X2LinkDefaultNetworkMonitor and builds the tun device from the
 * core's TunOptions.
 */
package com.ralrirex.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import io.nekohasekai.libbox.BoxService;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.TunOptions;

/**
 * Runs the sing-box core for SingBoxEngine and serves as the core's platform. Each start reports
 * through SingBoxStatus under the token the engine waits for.
 */
public class X2LinkSingBoxService extends VpnService implements PlatformInterface {
    /**
     * The only actions onStartCommand acts on; any other intent is ignored.
     */
    static final String ACTION_START = "com.ralrirex.client.action.SING_BOX_START";
    static final String ACTION_STOP = "com.ralrirex.client.action.SING_BOX_STOP";
    private static final String CHANNEL_ID = "x2link_vpn";
    private static final int NOTIFICATION_ID = 1;

    private BoxService box;
    /**
     * Start and stop share these fields; the empty defaults mean a stop with no earlier start
     * reports empty strings rather than null.
     */
    private String token = "";
    private String endpoint = "";
    private String protocol = "";

    static boolean isRunning(Context context) {
        // Reads the persisted status, not the box field, so it is true only while the last report
        // was the running state.
        return SingBoxStatus.STATE_RUNNING.equals(SingBoxStatus.read(context).state);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives an action of "", which matches neither branch.
        String action = intent == null ? "" : intent.getAction();
        if (ACTION_START.equals(action)) {
            start(intent);
        } else if (ACTION_STOP.equals(action)) {
            closeBox();
            SingBoxStatus.stopped(this, token, endpoint, protocol, "");
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
        // Not sticky, so the system does not recreate the service with a null intent after killing
        // it.
        return START_NOT_STICKY;
    }

    private void start(Intent intent) {
        // Closing first lets a second start replace a running core instead of leaving two.
        closeBox();
        token = intent.getStringExtra("token");
        endpoint = intent.getStringExtra("endpoint");
        // These extras are null when absent; they are kept so that a later stop and the
        // notification can use them.
        protocol = intent.getStringExtra("protocol");
        // The endpoint field is already set here, so the notification text shows the endpoint
        // being started.
        startForeground(NOTIFICATION_ID, notification());
        try {
            Libbox.registerLocalDNSTransport(new AndroidLocalDnsTransport(this));
            // The core receives this service as its platform and calls back into it, for example
            // openTun to get the tun descriptor.
            box = Libbox.newService(intent.getStringExtra("config"), this);
            box.start();
            SingBoxStatus.running(this, token, intent.getStringExtra("endpointId"), endpoint, protocol);
        } catch (Exception error) {
            // The core is closed and the failure reported under the same token, so the waiting
            // side learns of the failure for its own start.
            closeBox();
            SingBoxStatus.failed(this, token, endpoint, protocol,
                    error.getMessage() == null ? error.toString() : error.getMessage());
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
    }

    private Notification notification() {
        Notification.Builder builder;
        // Notification channels exist from Android O on; creating a channel whose id already
        // exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(endpoint)
                .build();
    }

    /**
     * Close errors are ignored so that box is always cleared, which makes repeated calls harmless.
     */
    private void closeBox() {
        if (box == null) return;
        try {
            box.close();
        } catch (Exception ignored) {
        }
        box = null;
    }

    @Override
    public void onDestroy() {
        // Also reached without a stop action, so the core never outlives the service.
        closeBox();
        super.onDestroy();
    }

    @Override
    public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        // The monitor is started before the listener is attached.
        X2LinkDefaultNetworkMonitor.start(this);
        X2LinkDefaultNetworkMonitor.setListener(this, listener);
    }

    @Override
    public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        X2LinkDefaultNetworkMonitor.stop(this);
    }

    @Override
    public NetworkInterfaceIterator getInterfaces() throws Exception {
        return X2LinkDefaultNetworkMonitor.interfaces(this);
    }

    @Override
    public int openTun(TunOptions options) throws Exception {
        Builder builder = new Builder()
                .setSession(getString(R.string.app_name))
                .setMtu(options.getMTU())
                .addRoute("0.0.0.0", 0);
        StringIterator addresses = options.getAddress();
        while (addresses.hasNext()) {
            // Each address is expected as "address/prefix"; an entry without a slash makes
            // parts[1] throw, and openTun fails.
            String[] parts = addresses.next().split("/");
            builder.addAddress(parts[0], Integer.parseInt(parts[1]));
        }
        ParcelFileDescriptor tun = builder.establish();
        // establish returns null while the app holds no VPN consent.
        if (tun == null) {
            throw new Exception("VPN 未获授权。");
        }
        // detachFd hands the descriptor to the core; the ParcelFileDescriptor no longer closes it.
        return tun.detachFd();
    }
}
