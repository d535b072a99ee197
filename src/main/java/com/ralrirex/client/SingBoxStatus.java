/*
 * Persists the sing-box state as a small JSON file in the app's files directory, read by the
 * engine's polling. Each writer builds a Snapshot with state, token, endpoint data, message,
 * timestamp and the current process id. That snapshot is written to a temp file and renamed into
 * place. read parses the file back and falls back to an idle snapshot on a missing, empty or
 * unparsable file. The token ties a start request to its outcome, and isFresh judges a snapshot's
 * age.
 */
package com.ralrirex.client;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

final class SingBoxStatus {
    static final String STATE_IDLE = "idle";
    static final String STATE_STARTING = "starting";
    static final String STATE_RUNNING = "running";
    static final String STATE_FAILED = "failed";
    static final String STATE_STOPPED = "stopped";

    private static final String FILE_NAME = "x2link-singbox-status.json";

    private SingBoxStatus() {
    }

    /**
     * With current time T in milliseconds and id "ep1", the token is "T-ep1"; a null endpoint uses
     * "endpoint" as the id.
     */
    static String newToken(ProtocolEndpoint endpoint) {
        String id = endpoint == null ? "endpoint" : endpoint.id;
        return System.currentTimeMillis() + "-" + id;
    }

    /**
     * Only this overload and the five-argument running() fill endpointId; the other writers store
     * "".
     */
    static void starting(Context context, String token, ProtocolEndpoint endpoint) {
        write(context, new Snapshot(token, STATE_STARTING, endpointId(endpoint), endpointName(endpoint),
                endpointProtocol(endpoint), "", System.currentTimeMillis(), android.os.Process.myPid()));
    }

    static void starting(Context context, String token, String endpoint, String protocol) {
        write(context, new Snapshot(token, STATE_STARTING, "", endpoint, protocol, "", System.currentTimeMillis(), android.os.Process.myPid()));
    }

    static void running(Context context, String token, String endpoint, String protocol) {
        write(context, new Snapshot(token, STATE_RUNNING, "", endpoint, protocol, "", System.currentTimeMillis(), android.os.Process.myPid()));
    }

    static void running(Context context, String token, String endpointId, String endpoint, String protocol) {
        write(context, new Snapshot(token, STATE_RUNNING, endpointId, endpoint, protocol, "", System.currentTimeMillis(), android.os.Process.myPid()));
    }

    static void failed(Context context, String token, String endpoint, String protocol, String message) {
        write(context, new Snapshot(token, STATE_FAILED, "", endpoint, protocol, message, System.currentTimeMillis(), android.os.Process.myPid()));
    }

    static void stopped(Context context, String token, String endpoint, String protocol, String message) {
        write(context, new Snapshot(token, STATE_STOPPED, "", endpoint, protocol, message, System.currentTimeMillis(), android.os.Process.myPid()));
    }

    /**
     * Reads at most 64 KiB in a single read call. Any parse or I/O error yields an idle snapshot
     * instead of an exception, so polling callers never fail here.
     */
    static Snapshot read(Context context) {
        File file = statusFile(context);
        if (!file.exists()) return Snapshot.idle();
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) Math.min(file.length(), 64 * 1024)];
            int read = in.read(data);
            // An empty file reads as idle.
            if (read <= 0) return Snapshot.idle();
            JSONObject object = new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
            return new Snapshot(
                    object.optString("token", ""),
                    object.optString("state", STATE_IDLE),
                    object.optString("endpointId", ""),
                    object.optString("endpoint", ""),
                    object.optString("protocol", ""),
                    object.optString("message", ""),
                    object.optLong("updatedAt", 0L),
                    object.optInt("pid", 0));
        } catch (Exception ignored) {
            return Snapshot.idle();
        }
    }

    /**
     * Null snapshots and updatedAt 0, as in idle(), are never fresh. For example, one updated 3000
     * ms ago is fresh for maxAgeMs 5000 but not for 2000.
     */
    static boolean isFresh(Snapshot snapshot, long maxAgeMs) {
        return snapshot != null && snapshot.updatedAt > 0L && System.currentTimeMillis() - snapshot.updatedAt <= maxAgeMs;
    }

    /**
     * All errors are swallowed, so a status update never throws and callers cannot tell that it
     * failed.
     */
    private static void write(Context context, Snapshot snapshot) {
        try {
            File file = statusFile(context);
            byte[] data = new JSONObject()
                    .put("token", snapshot.token)
                    .put("state", snapshot.state)
                    .put("endpointId", snapshot.endpointId)
                    .put("endpoint", snapshot.endpoint)
                    .put("protocol", snapshot.protocol)
                    .put("message", snapshot.message)
                    .put("updatedAt", snapshot.updatedAt)
                    .put("pid", snapshot.pid)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
            // Writing a temp file and renaming it lets readers see either the old or the complete
            // new content. If rename fails, the fallback writes the file directly, and a reader
            // may then catch it partly written.
            File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp, false)) {
                out.write(data);
                out.flush();
            }
            if (!tmp.renameTo(file)) {
                try (FileOutputStream out = new FileOutputStream(file, false)) {
                    out.write(data);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Always resolves through the application context, so every caller shares one file.
     */
    private static File statusFile(Context context) {
        return new File(context.getApplicationContext().getFilesDir(), FILE_NAME);
    }

    private static String endpointId(ProtocolEndpoint endpoint) {
        return endpoint == null ? "" : endpoint.id;
    }

    private static String endpointName(ProtocolEndpoint endpoint) {
        return endpoint == null ? "" : endpoint.displayName();
    }

    private static String endpointProtocol(ProtocolEndpoint endpoint) {
        return endpoint == null ? "" : endpoint.protocolLabel();
    }

    /**
     * Immutable record of one status. The constructor turns null strings into "" and a null state
     * into idle. It lowercases state with Locale.US, so "RUNNING" compares equal to STATE_RUNNING.
     */
    static final class Snapshot {
        final String token;
        final String state;
        final String endpointId;
        final String endpoint;
        final String protocol;
        final String message;
        final long updatedAt;
        final int pid;

        Snapshot(String token, String state, String endpointId, String endpoint, String protocol, String message, long updatedAt, int pid) {
            this.token = token == null ? "" : token;
            this.state = state == null ? STATE_IDLE : state.toLowerCase(Locale.US);
            this.endpointId = endpointId == null ? "" : endpointId;
            this.endpoint = endpoint == null ? "" : endpoint;
            this.protocol = protocol == null ? "" : protocol;
            this.message = message == null ? "" : message;
            this.updatedAt = updatedAt;
            this.pid = pid;
        }

        static Snapshot idle() {
            return new Snapshot("", STATE_IDLE, "", "", "", "", 0L, 0);
        }
    }
}
