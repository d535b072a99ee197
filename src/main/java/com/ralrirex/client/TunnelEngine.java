/*
 * Common contract for tunnel engines: name, start, stop, running check.
 */
package com.ralrirex.client;

interface TunnelEngine {
    String protocol();

    void start(ProtocolEndpoint endpoint, ProtocolCredential credential) throws Exception;

    void stop() throws Exception;

    boolean isRunning();
}
