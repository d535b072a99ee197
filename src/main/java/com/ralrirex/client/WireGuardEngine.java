/*
 * Drives a WireGuard tunnel through GoBackend. start parses the config text, lets the optional
 * transformer adjust it, then sets the tunnel UP. stop sets it DOWN. isRunning asks the backend
 * and keeps the last known value if that query throws.
 */
package com.ralrirex.client;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.io.BufferedReader;
import java.io.StringReader;

class WireGuardEngine implements TunnelEngine {
    /**
     * Hook to adjust the parsed config before it is applied; a null transformer leaves the config
     * unchanged.
     */
    interface ConfigTransformer {
        Config transform(Config config) throws Exception;
    }

    private final GoBackend backend;
    private final Tunnel tunnel;
    private final ConfigTransformer transformer;
    private boolean running;

    WireGuardEngine(GoBackend backend, Tunnel tunnel, ConfigTransformer transformer) {
        this.backend = backend;
        this.tunnel = tunnel;
        this.transformer = transformer;
    }

    @Override
    public String protocol() {
        return "wireguard";
    }

    @Override
    public void start(ProtocolEndpoint endpoint, ProtocolCredential credential) throws Exception {
        if (credential.wireGuardConfig.isEmpty()) {
            throw new Exception("WireGuard 配置为空。");
        }
        // Malformed config text throws here, before the backend is touched.
        Config config = Config.parse(new BufferedReader(new StringReader(credential.wireGuardConfig)));
        if (transformer != null) {
            config = transformer.transform(config);
        }
        backend.setState(tunnel, Tunnel.State.UP, config);
        running = true;
    }

    @Override
    public void stop() throws Exception {
        backend.setState(tunnel, Tunnel.State.DOWN, null);
        running = false;
    }

    @Override
    public boolean isRunning() {
        try {
            // If the query throws, the cached flag from start or stop is returned unchanged.
            running = backend.getState(tunnel) == Tunnel.State.UP;
        } catch (Exception ignored) {
        }
        return running;
    }
}
