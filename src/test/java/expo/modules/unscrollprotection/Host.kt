/*
 * Base for the module tests. It calls BrivetorProtection through the app's React host, reads back
 * its stored config, and sets up Robolectric's package manager, accessibility service list,
 * usage-stats permission and main-looper clock. Before each test it clears the statics that would
 * otherwise carry the TimePlan singleton, the browser target, the connected flag and SafeApps'
 * cache into the next test.
 */
package expo.modules.unscrollprotection

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.view.accessibility.AccessibilityManager
import com.brivetor.android.MainApplication
import java.time.Duration
import org.json.JSONObject
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Calls BrivetorProtection through the app's reactHost, as the JavaScript side does. */
abstract class HostTest {
  /**
   * A getter, so it always reads the current test's application.
   */
  val app get() = RuntimeEnvironment.getApplication() as MainApplication

  fun call(function: String, vararg args: Any?) = app.reactHost.callFunction("BrivetorProtection", function, *args)

  /**
   * The config is the JSON string under key config; before any configure call it parses as an
   * empty object.
   */
  fun stored(): JSONObject =
    JSONObject(app.getSharedPreferences("brivetor_protection", 0).getString("config", "{}")!!)

  /**
   * A system app gets FLAG_SYSTEM on its ApplicationInfo. The more block runs last, so it can set
   * the version or signing info.
   */
  fun install(pkg: String, system: Boolean = false, more: PackageInfo.() -> Unit = {}) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
    packageName = pkg
    applicationInfo = ApplicationInfo().apply { packageName = pkg; flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0 }
    more()
  })

  /**
   * Registers one activity named pkg.Main for the intent; calling again adds a duplicate entry.
   */
  fun resolve(intent: Intent, pkg: String, label: String = pkg) = shadowOf(app.packageManager).addResolveInfoForIntent(
    intent, ResolveInfo().apply { nonLocalizedLabel = label; activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })

  /** The system lists this service of the given package as enabled. */
  fun enable(pkg: String) = shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(
    listOf(AccessibilityServiceInfo().apply {
      resolveInfo = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = pkg; name = ProtectionService::class.java.name } }
    }))

  /**
   * Sets the usage-stats app op for this app's own uid and package.
   */
  fun usageAccess(mode: Int) =
    shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, mode)

  /** Lets time pass on the main looper, running what it posted on the way. */
  fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

  /** Statics outlive the application between tests in one JVM; a new process starts without them. */
  @Before
  fun resetStatics() {
    // Nulls the private singleton field, so the next TimePlan.get builds a new instance.
    TimePlan::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    TimePlan.browser = null
    ProtectionService.connected = false
    (SafeApps::class.java.getDeclaredField("cache").apply { isAccessible = true }.get(SafeApps) as MutableMap<*, *>).clear()
  }
}
