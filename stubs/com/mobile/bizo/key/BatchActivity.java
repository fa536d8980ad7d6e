// Stand-in for the maker's Batch unlock layer (redeems unlock codes through the Batch service): it
// reaches no service and holds no codes, so every code is refused.
package com.mobile.bizo.key;

import com.batch.android.FailReason;

public final class BatchActivity {
  private BatchActivity() {
  }

  public interface BatchCodeUnlockListener {
    void onUnlockSuccess(String code);

    /**
     * Returns true when the listener has handled the failure itself.
     */
    boolean onUnlockFailed(String code, FailReason failReason);

    void onRestoreNeeded(String code);
  }

  /**
   * Redeems the code. No code passes: the answer is always a failure reason.
   */
  public static FailReason redeemCode(String code) {
    return FailReason.INVALID_CODE;
  }
}
