package com.ralrirex.client;

import org.json.JSONObject;

/** The config texts that an endpoint's credential carries for the engines; never null. */
final class ProtocolCredential {
  final String wireGuardConfig;
  final String singBoxConfig;

  private ProtocolCredential(String wireGuardConfig, String singBoxConfig) {
    this.wireGuardConfig = wireGuardConfig;
    this.singBoxConfig = singBoxConfig;
  }

  /** A singBoxConfig given as a JSON object becomes its text. */
  static ProtocolCredential fromJson(JSONObject credential) {
    if (credential == null) {
      return new ProtocolCredential("", "");
    }
    JSONObject singBox = credential.optJSONObject("singBoxConfig");
    return new ProtocolCredential(
        credential.optString("wireGuardConfig", ""),
        singBox != null ? singBox.toString() : credential.optString("singBoxConfig", ""));
  }
}
