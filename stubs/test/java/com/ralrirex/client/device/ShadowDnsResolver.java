// The device's stand-in for the OS resolver behind DnsResolver, which Robolectric lacks: rawQuery
// answers the query it is given as a response with rcode 0, through the given executor.
package com.ralrirex.client.device;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DnsResolver.class)
public class ShadowDnsResolver {
    @Implementation
    protected void rawQuery(Network network, byte[] query, int flags, Executor executor,
            CancellationSignal cancellationSignal, DnsResolver.Callback<? super byte[]> callback) {
        byte[] answer = query.clone();
        answer[2] |= (byte) 0x80;
        answer[3] &= (byte) 0xF0;
        executor.execute(() -> callback.onAnswer(answer, 0));
    }
}
