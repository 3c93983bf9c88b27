/*
 * Looks for the low-latency model at gxns/ll.onnx under the app's files directory, and reads which
 * installer the package manager records for the app.
 */
package com.weldelix.gravix_cloud.rtc

import android.content.Context
import android.os.Build
import java.io.File

/** Stand-in for the low-latency studio model pack: no pack is delivered with this build. */
object GxNsPack {
  /** The installed LL model, if one was ever placed in the app's files. */
  fun llFile(ctx: Context): File? = File(ctx.filesDir, "gxns/ll.onnx").takeIf { it.isFile }

  /**
   * Returns "installed" when the file exists. Otherwise it returns "unavailable: " plus
   * GxNsStudio.loadError, for example "unavailable: model_missing".
   */
  fun ensure(ctx: Context, source: String, download: String, packUrl: String?): String =
    if (llFile(ctx) != null) "installed" else "unavailable: ${GxNsStudio.loadError}"

  /** Installed from the Play store, as the installer record says. */
  fun isPlayInstall(ctx: Context): Boolean = runCatching {
    // getInstallSourceInfo is used from API 30 and the deprecated getInstallerPackageName below
    // it. Any exception yields false.
    val installer = if (Build.VERSION.SDK_INT >= 30) {
      ctx.packageManager.getInstallSourceInfo(ctx.packageName).installingPackageName
    } else {
      @Suppress("DEPRECATION") ctx.packageManager.getInstallerPackageName(ctx.packageName)
    }
    installer == "com.android.vending"
  }.getOrDefault(false)
}
