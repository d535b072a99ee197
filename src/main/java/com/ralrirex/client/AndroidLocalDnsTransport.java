/*
 * Answers DNS requests for libbox through a physical network rather than a VPN, picking a network
 * with internet capability and preferring Wi-Fi. exchange forwards a raw DNS wire message with
 * Android's DnsResolver on API 29 and up, then blocks for at most eight seconds until the
 * asynchronous callback reports back. lookup resolves a name to its addresses and returns them as
 * newline-separated text, optionally limited to one address family. Both paths pick their network
 * with underlyingNetwork, and raw() tells the caller whether exchange can work on this device.
 */
package com.ralrirex.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DnsResolver;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.CancellationSignal;
import android.system.ErrnoException;

import io.nekohasekai.libbox.ExchangeContext;
import io.nekohasekai.libbox.LocalDNSTransport;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class AndroidLocalDnsTransport implements LocalDNSTransport {
  /**
   * Standard DNS response codes: 3 is NXDOMAIN (name does not exist) and 4 is NOTIMP (not
   * implemented).
   */
  private static final int RCODE_NXDOMAIN = 3;
  private static final int RCODE_NOTIMP = 4;

  private final Context context;

  AndroidLocalDnsTransport(Context context) {
    this.context = context.getApplicationContext();
  }

  @Override
  public boolean raw() {
    // DnsResolver only exists from API 29, so raw exchange is offered only there, matching the
    // guard in exchange.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
  }

  @Override
  public void exchange(ExchangeContext ctx, byte[] message) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      ctx.errorCode(RCODE_NOTIMP);
      return;
    }
    Network network = underlyingNetwork();
    // With no usable non-VPN network, the query is refused with NOTIMP instead of being sent
    // anywhere.
    if (network == null) {
      ctx.errorCode(RCODE_NOTIMP);
      return;
    }
    // The latch turns the asynchronous resolver callback into a blocking call, because exchange
    // must have reported a result before it returns.
    CountDownLatch latch = new CountDownLatch(1);
    CancellationSignal cancellationSignal = new CancellationSignal();
    // Cancellation from libbox is forwarded to the pending Android query.
    ctx.onCancel(cancellationSignal::cancel);
    // FLAG_NO_RETRY makes a single attempt, and Runnable::run delivers the callback on whichever
    // thread the resolver uses.
    DnsResolver.getInstance().rawQuery(
        network,
        message,
        DnsResolver.FLAG_NO_RETRY,
        Runnable::run,
        cancellationSignal,
        new DnsResolver.Callback<byte[]>() {
          @Override
          public void onAnswer(byte[] answer, int rcode) {
            // Rcode 0 (NOERROR) passes the answer bytes through unchanged; any other rcode is
            // reported as that DNS error code.
            if (rcode == 0) {
              ctx.rawSuccess(answer);
            } else {
              ctx.errorCode(rcode);
            }
            latch.countDown();
          }

          @Override
          public void onError(DnsResolver.DnsException error) {
            Throwable cause = error.getCause();
            // A system-level errno is passed through as-is; any other resolver failure is reported
            // as NXDOMAIN.
            if (cause instanceof ErrnoException) {
              ctx.errnoCode(((ErrnoException) cause).errno);
            } else {
              ctx.errorCode(RCODE_NXDOMAIN);
            }
            latch.countDown();
          }
        });
    try {
      // After eight seconds without a callback, the query is cancelled and NOTIMP is reported.
      if (!latch.await(8, TimeUnit.SECONDS)) {
        cancellationSignal.cancel();
        ctx.errorCode(RCODE_NOTIMP);
      }
    } catch (InterruptedException ignored) {
      // The interrupt flag is restored so callers further up still see that the thread was
      // interrupted.
      Thread.currentThread().interrupt();
      cancellationSignal.cancel();
      ctx.errorCode(RCODE_NOTIMP);
    }
  }

  @Override
  public void lookup(ExchangeContext ctx, String network, String domain) {
    try {
      InetAddress[] addresses = resolve(domain);
      StringBuilder builder = new StringBuilder();
      // A network string ending in "4" or "6" (for example "udp4" or "tcp6") keeps only that
      // address family; something like "udp" keeps both.
      boolean ipv4Only = network != null && network.endsWith("4");
      boolean ipv6Only = network != null && network.endsWith("6");
      for (InetAddress address : addresses) {
        if (ipv4Only && !(address instanceof Inet4Address)) {
          continue;
        }
        if (ipv6Only && !(address instanceof Inet6Address)) {
          continue;
        }
        String hostAddress = address.getHostAddress();
        if (hostAddress == null) {
          continue;
        }
        if (builder.length() > 0) {
          builder.append('\n');
        }
        builder.append(hostAddress);
      }
      // No address left after filtering counts as NXDOMAIN, as for a host with only IPv6 addresses
      // queried with "udp4".
      if (builder.length() == 0) {
        ctx.errorCode(RCODE_NXDOMAIN);
      } else {
        ctx.success(builder.toString());
      }
    } catch (UnknownHostException error) {
      ctx.errorCode(RCODE_NXDOMAIN);
    } catch (Throwable ignored) {
      ctx.errorCode(RCODE_NOTIMP);
    }
  }

  /**
   * Resolves through the chosen network's resolver when there is one, otherwise through the
   * process default.
   */
  private InetAddress[] resolve(String domain) throws UnknownHostException {
    Network network = underlyingNetwork();
    if (network != null) {
      return network.getAllByName(domain);
    }
    return InetAddress.getAllByName(domain);
  }

  /**
   * Scans all networks and skips those with no capabilities, no INTERNET capability or a VPN
   * transport. The first Wi-Fi network wins at once; otherwise the first other qualifying network
   * in list order is returned, or null.
   */
  private Network underlyingNetwork() {
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager == null) {
      return null;
    }
    Network fallback = null;
    for (Network network : connectivityManager.getAllNetworks()) {
      NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
      if (capabilities == null) {
        continue;
      }
      if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
        continue;
      }
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
        continue;
      }
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        return network;
      }
      if (fallback == null) {
        fallback = network;
      }
    }
    return fallback;
  }
}
