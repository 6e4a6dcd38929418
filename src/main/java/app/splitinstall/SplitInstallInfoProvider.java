/*
 * Keeps no state; its constructor only reads the given Context's package name.
 */
package app.splitinstall;

import android.content.Context;

public final class SplitInstallInfoProvider {

  static {
    new w7.a_2("SplitInstallInfoProvider");
  }

  public SplitInstallInfoProvider(Context context) {
    context.getPackageName();
  }
}
