// Stand-in for Play Integrity's IntegrityManagerFactory (Play service, not rebuilt).
package com.google.android.play.core.integrity;

import android.content.Context;

public final class IntegrityManagerFactory {
  private IntegrityManagerFactory() {}
  public static StandardIntegrityManager createStandard(Context context) { return new StandardIntegrityManager(); }
}
