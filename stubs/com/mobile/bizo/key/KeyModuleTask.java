// Stand-in for the maker's licence-key service (checks unlock keys on its server): it reaches no
// server and holds no keys, so every key is refused.
package com.mobile.bizo.key;

public final class KeyModuleTask {
  private KeyModuleTask() {
  }

  /**
   * The answer to a key check: always a refusal, with its message.
   */
  public static final class KeyModuleResult {
    private final String message;

    private KeyModuleResult(String message) {
      this.message = message;
    }

    public String getMessage() {
      return message;
    }
  }

  /**
   * Checks the key for the app. No key passes.
   */
  public static KeyModuleResult checkKey(String appName, String key) {
    return new KeyModuleResult("The key for " + appName + " was refused.");
  }
}
