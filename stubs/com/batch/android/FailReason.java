// Stand-in for the Batch SDK (a code-redemption service): why a code did not unlock.
package com.batch.android;

public enum FailReason {
  /** The code was not accepted. */
  INVALID_CODE
}
