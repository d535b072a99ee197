// The device's stand-ins for tests and the start under Robolectric: the application that
// robolectric.properties names, so the keystore stand-in is registered inside the sandbox.
package com.ralrirex.client.device;

import android.app.Application;

import java.security.Security;

public class DeviceApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // A provider left by another sandbox's class loader would not know this sandbox's classes.
        Security.removeProvider(AndroidKeyStoreStandIn.NAME);
        Security.addProvider(new AndroidKeyStoreStandIn());
    }
}
