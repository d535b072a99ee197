/*
 * Checks SecureStore against the raw preferences file it writes to. Values read back through a new
 * instance, yet the raw entry does not contain the plain value. Storing an empty string, remove
 * and clear all leave the key absent, and entries not written by SecureStore give the caller's
 * default instead of an error.
 */
package com.ralrirex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {
  private final Context app = RuntimeEnvironment.getApplication();

  @Test
  public void keepsSecretsEncryptedUnderTheKeystoreKey() throws Exception {
    SecureStore store = new SecureStore(app);
    store.putString("token", "s3cret-value");
    assertEquals("s3cret-value", new SecureStore(app).getString("token", ""));
    // Reads the preferences file directly, bypassing SecureStore.
    String stored = app.getSharedPreferences("x2link_secure", 0).getString("token", "");
    assertFalse(stored.contains("s3cret-value"));
    assertTrue(store.contains("token"));

    // Putting an empty string removes the key instead of storing an empty value.
    store.putString("token", "");
    assertFalse(store.contains("token"));
    store.putString("a", "1");
    store.putString("b", "2");
    store.remove("a");
    assertEquals("fallback", store.getString("a", "fallback"));
    assertEquals("2", store.getString("b", ""));
    store.clear();
    assertFalse(store.contains("b"));
  }

  @Test
  public void unreadableEntriesGiveTheDefault() throws Exception {
    SecureStore store = new SecureStore(app);
    store.putString("key", "x");
    // One entry has no separator and the other has the separator's form but was not written by
    // SecureStore; both must be unreadable.
    app.getSharedPreferences("x2link_secure", 0).edit()
        .putString("plain", "no-separator")
        .putString("forged", "AAAAAAAAAAAAAAAA:AAAAAAAAAAAAAAAAAAAAAA==")
        .commit();
    assertEquals("d", store.getString("plain", "d"));
    assertEquals("d", store.getString("forged", "d"));
  }
}
