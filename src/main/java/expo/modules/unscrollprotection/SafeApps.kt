package expo.modules.unscrollprotection

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri

import java.util.concurrent.ConcurrentHashMap

/**
 * Decides whether a package may be closed: it must look like a package name,
 * must not be a system or call surface, and must not be a system app.
 */
object SafeApps {
  /**
   * Holds only the system-flag result; launcher and dialer checks run on every call. Entries are
   * kept for the life of the process.
   */
  private val cache = ConcurrentHashMap<String, Boolean>()

  fun allowed(context: Context, pkg: String): Boolean {
    // Requires at least two dot-separated segments: "com.example" passes, "android" does not.
    if (!Regex("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z0-9_]+)+").matches(pkg)) return false
    // This app, system UI, installers, permission controllers, dialers and
    // emergency UI are never closed.
    if (pkg in setOf(
        context.packageName, "android", "com.android.settings", "com.android.systemui",
        "com.android.phone", "com.android.packageinstaller",
        "com.google.android.packageinstaller", "com.google.android.permissioncontroller",
        "com.android.permissioncontroller", "com.android.dialer", "com.google.android.dialer",
        "com.android.emergency"
      )) return false
    // Supported feed apps are always allowed.
    if (pkg in setOf("com.instagram.android", "com.google.android.youtube")) return true
    val pm = context.packageManager
    // The default launcher and dialer are never closed.
    val holdsRole = listOf(
      Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
      Intent(Intent.ACTION_DIAL),
      Intent(Intent.ACTION_VIEW, Uri.parse("tel:123"))
    ).any {
      // A package that resolves the home, dial or tel intent with no flags holds that role and is
      // never closed.
      pm.resolveActivity(it, 0)?.activityInfo?.packageName == pkg
    }
    if (holdsRole) return false
    cache[pkg]?.let { return it }
    // An unknown package is treated like a system app.
    val system = try {
      (pm.getApplicationInfo(pkg, 0).flags and
        ApplicationInfo.FLAG_SYSTEM) != 0
    } catch (e: Exception) { true }
    val closable = !system
    cache[pkg] = closable
    return closable
  }
}
