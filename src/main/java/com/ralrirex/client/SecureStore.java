/*
 * Encrypts small string values with AES-GCM under an Android Keystore key that is created on first
 * use. It stores the IV and ciphertext as Base64 text joined by ':' in a private SharedPreferences
 * file. getString reverses this and returns the caller's default on any failure. Writing a null or
 * empty value removes the entry instead of encrypting it.
 */
package com.ralrirex.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Encrypts small local secrets with a non-exportable Android Keystore key. */
class SecureStore {
  private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
  /**
   * All stored values depend on this key alias. Under a different alias a new key is generated,
   * and existing entries can no longer be decrypted, so getString returns its defaults.
   */
  private static final String KEY_ALIAS = "x2link_v7_credentials";
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";
  private static final String PREFS = "x2link_secure";
  private final SharedPreferences prefs;

  SecureStore(Context context) {
    prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  void putString(String key, String value) throws Exception {
    if (value == null || value.isEmpty()) {
      remove(key);
      return;
    }
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    // No IV is passed in; with randomized encryption required the Keystore picks a fresh one,
    // which is then read back with getIV.
    cipher.init(Cipher.ENCRYPT_MODE, secretKey());
    byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
    // The stored form is "iv:ciphertext", and the GCM tag is appended to the ciphertext. The
    // standard Base64 alphabet has no ':', so the separator is unambiguous.
    String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
        + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP);
    prefs.edit().putString(key, stored).apply();
  }

  String getString(String key, String defaultValue) {
    String stored = prefs.getString(key, "");
    if (stored == null || stored.isEmpty()) {
      return defaultValue;
    }
    try {
      // A limit of 2 splits only at the first ':'; any other number of parts is rejected.
      String[] parts = stored.split(":", 2);
      if (parts.length != 2) {
        return defaultValue;
      }
      byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
      byte[] encrypted = Base64.decode(parts[1], Base64.NO_WRAP);
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      // Decrypting with the stored IV and a 128-bit tag length verifies the tag, so altered data
      // fails here.
      cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(128, iv));
      return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    } catch (Exception error) {
      return defaultValue;
    }
  }

  /**
   * Reports only whether an entry exists, even one that can no longer be decrypted.
   */
  boolean contains(String key) {
    return prefs.contains(key);
  }

  void remove(String key) {
    prefs.edit().remove(key).apply();
  }

  /**
   * Removes every stored entry but leaves the Keystore key in place.
   */
  void clear() {
    prefs.edit().clear().apply();
  }

  /**
   * Returns the existing key under the alias or generates an AES key limited to GCM without
   * padding. The key material stays inside the Keystore.
   */
  private SecretKey secretKey() throws Exception {
    KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
    keyStore.load(null);
    if (keyStore.containsAlias(KEY_ALIAS)) {
      return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
    }
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
    generator.init(
        new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
    return generator.generateKey();
  }
}
