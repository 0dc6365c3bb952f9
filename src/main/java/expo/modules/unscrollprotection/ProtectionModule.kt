/*
 * Bridges the JavaScript side to native Android features. It reports whether the app's
 * accessibility service is enabled and connected, and stores a JSON configuration in private
 * shared preferences. It opens system settings screens, lists launchable apps, and passes update
 * staging and usage-time queries to ApkUpdates and TimePlan. The "config" key written by configure
 * is the one timeStatus reads back. setBrowser changes the shared TimePlan.browser value, and
 * timeStatus checks that value before observing the app's own package.
 */
package expo.modules.unscrollprotection

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONArray
import org.json.JSONObject

class ProtectionModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("BrivetorProtection")

    AsyncFunction("stageUpdate") { url: String ->
      ApkUpdates(requireNotNull(appContext.reactContext)).stage(url)
    }

    AsyncFunction("stagedUpdate") {
      ApkUpdates(requireNotNull(appContext.reactContext)).ready()
    }

    AsyncFunction("installUpdate") {
      ApkUpdates(requireNotNull(appContext.reactContext)).install()
    }

    Function("status") {
      val context = requireNotNull(appContext.reactContext)
      val manager = context.getSystemService(AccessibilityManager::class.java)
      // True only when an enabled service matches both this package and the ProtectionService
      // class name. "connected" is read separately, so a service can be enabled without being
      // connected.
      val enabled = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK).any {
        it.resolveInfo.serviceInfo.packageName == context.packageName &&
        it.resolveInfo.serviceInfo.name == ProtectionService::class.java.name
      }

      mapOf(
        "enabled" to enabled,
        "connected" to ProtectionService.connected,
        "instagramFollowingOnly" to true,
        "timePlans" to true,
        "separateScopes" to true
      )
    }

    Function("configure") { config: String ->
      val context = requireNotNull(appContext.reactContext)
      val payload = JSONObject(config)
      // Remaining premium time is stored as an absolute deadline on the elapsed-realtime clock.
      val remaining = payload.optLong("premiumRemaining", 0L).coerceIn(0L, 86_400_000L)
      payload.remove("premiumRemaining")
      payload.put("premiumDeadline", SystemClock.elapsedRealtime() + remaining)
      // elapsedRealtime restarts from zero at each boot, so the boot count saved with the config
      // records which boot the deadline was measured in. The count falls back to 0 when the
      // setting is absent.
      payload.put("boot", Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0))
      // commit writes synchronously and returns false on failure. check turns that into an
      // IllegalStateException for the caller.
      check(
        context.getSharedPreferences("brivetor_protection", Context.MODE_PRIVATE)
          .edit()
          .putString("config", payload.toString())
          .commit()
      )
    }

    Function("openSettings") {
      val context = requireNotNull(appContext.reactContext)
      val details = Intent(Settings.ACTION_ACCESSIBILITY_DETAILS_SETTINGS)
        .putExtra(Intent.EXTRA_COMPONENT_NAME, ComponentName(context, ProtectionService::class.java).flattenToString())
      // If the per-service details screen cannot be started, any exception falls back to the
      // general accessibility settings list. NEW_TASK is added because the context used here is
      // not an activity.
      try {
        context.startActivity(details.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      } catch (_: Exception) {
        context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
    }

    Function("openAppInfo") {
      val context = requireNotNull(appContext.reactContext)
      context.startActivity(
        Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      )
    }

    Function("openUsageSettings") {
      val context = requireNotNull(appContext.reactContext)
      context.startActivity(
        Intent(
          Settings.ACTION_USAGE_ACCESS_SETTINGS,
          Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      )
    }

    Function("timeStatus") {
      val context = requireNotNull(appContext.reactContext)
      // A missing key and malformed stored JSON both produce an empty object, so snapshot always
      // receives a JSONObject.
      val config = try {
        JSONObject(context.getSharedPreferences("brivetor_protection", Context.MODE_PRIVATE).getString("config", "{}") ?: "{}")
      } catch (_: Exception) {
        JSONObject()
      }

      TimePlan.get(context).apply {
        if (TimePlan.browser != null) {
          observe(context.packageName, false)
        }
      }.snapshot(config)
    }

    Function("previewUsage") { targetsJson: String ->
      val context = requireNotNull(appContext.reactContext)
      val array = JSONArray(targetsJson)
      // At most 13,000 entries are read. optString turns non-string entries into strings, and
      // toSet merges duplicates. Malformed input throws from the JSONArray constructor.
      val targets = (0 until array.length().coerceAtMost(13_000)).map { index ->
        array.optString(index)
      }.toSet()

      TimePlan.get(context).preview(targets)
    }

    Function("setBrowser") { target: String ->
      val context = requireNotNull(appContext.reactContext)
      // Observation stops before the target changes. Any unrecognised target leaves browser null,
      // so observation is not restarted.
      TimePlan.get(context).stop()
      TimePlan.browser = when (target) {
        "instagram" -> "browser:instagram"
        "youtube" -> "browser:youtube"
        else -> null
      }
      if (TimePlan.browser != null) {
        TimePlan.get(context).observe(context.packageName, false)
      }
    }

    Function("apps") {
      val context = requireNotNull(appContext.reactContext)
      val packages = context.packageManager
      // The default home app is found so that the launcher itself can be excluded. If none
      // resolves, home is null and no package is excluded.
      val home = packages.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
        ?.activityInfo
        ?.packageName

      packages.queryIntentActivities(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
        0
      )
        .filter { it.activityInfo.packageName != home && SafeApps.allowed(context, it.activityInfo.packageName) }
        .distinctBy { it.activityInfo.packageName }
        .map { app ->
          mapOf(
            "packageName" to app.activityInfo.packageName,
            "label" to app.loadLabel(packages).toString()
          )
        }
        .sortedBy { it["label"]?.lowercase() }
    }
  }
}
