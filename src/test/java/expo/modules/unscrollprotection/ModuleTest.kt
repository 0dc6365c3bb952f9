/*
 * Exercises the BrivetorProtection functions the JavaScript side calls: status, configure, the
 * settings shortcuts, usage counting for time rules, the launcher app list, reading older rules,
 * usage health and the SafeApps filter. Usage comes from Robolectric's usage-stats events and the
 * main-looper clock moved by advance(), so the durations in the assertions come out exact.
 */
package expo.modules.unscrollprotection

import android.app.AppOpsManager
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModuleTest : HostTest() {
  /**
   * Event types alternate by position: even indexes are resumed and odd ones paused, so each pair
   * opens and closes one span.
   */
  private fun events(vararg events: Pair<String, Long>) = events.forEachIndexed { index, (pkg, at) ->
    shadowOf(app.getSystemService(UsageStatsManager::class.java))
      .addEvent(pkg, at, if (index % 2 == 0) Event.ACTIVITY_RESUMED else Event.ACTIVITY_PAUSED)
  }

  @Suppress("UNCHECKED_CAST")
  private fun used(answer: Any?) = (answer as Map<String, Any>)["used"] as Map<String, Long>

  @Test
  fun statusCountsOnlyThisAppsService() {
    // A service listed as enabled only counts when it belongs to this app's package.
    enable("com.other.app")
    assertEquals(false, (call("status") as Map<*, *>)["enabled"])
    enable(app.packageName)
    // connected is a static flag, and status reports it as it stands.
    ProtectionService.connected = true
    val status = call("status") as Map<*, *>
    assertEquals(true, status["enabled"])
    assertEquals(true, status["connected"])
  }

  @Test
  fun configureStoresACappedPremiumDeadlineAndBootCount() {
    // The boot count is stored alongside the config.
    Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 3)
    // A negative remaining premium time clamps to zero, so the deadline equals the current elapsed
    // realtime.
    call("configure", """{"enabled":true,"apps":["com.example.a"],"premiumRemaining":-5}""")
    assertEquals(SystemClock.elapsedRealtime(), stored().getLong("premiumDeadline"))
    assertEquals(3, stored().getInt("boot"))
    assertEquals("com.example.a", stored().getJSONArray("apps").getString(0))
    // premiumRemaining is turned into a deadline and is not stored itself.
    assertFalse(stored().has("premiumRemaining"))
    call("configure", """{"premiumRemaining":900000000}""")
    // 900,000,000 ms is capped at one day, 86,400,000 ms past now.
    assertEquals(SystemClock.elapsedRealtime() + 86_400_000, stored().getLong("premiumDeadline"))
  }

  @Test
  fun settingsScreensOpenForThisPackage() {
    call("openAppInfo")
    val info = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.action)
    assertEquals("package:${app.packageName}", info.dataString)
    assertTrue(info.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    call("openUsageSettings")
    assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    call("openSettings")
    assertEquals("${app.packageName}/${ProtectionService::class.java.name}",
      shadowOf(app).nextStartedActivity.getStringExtra(Intent.EXTRA_COMPONENT_NAME))
    // Without a details screen the general list opens.
    shadowOf(app).checkActivities(true)
    // checkActivities makes starting an unresolved intent fail, so only the general accessibility
    // list, now resolvable, can open.
    resolve(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), "com.android.settings")
    call("openSettings")
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun timeStatusCountsUsageLessBlockedTime() {
    install("com.example.a"); install("com.example.b")
    usageAccess(AppOpsManager.MODE_ALLOWED)
    // Ten minutes of uptime put every event below in the past.
    advance(600_000)
    // a runs from 1 s to 61 s (60 s) and b from 61 s to 91 s (30 s).
    events("com.example.a" to 1_000L, "com.example.a" to 61_000L, "com.example.b" to 61_000L, "com.example.b" to 91_000L)
    // Given true, observe records the 2 s until stop as blocked time. That time comes off a's 60
    // s, leaving 58,000 ms.
    TimePlan.get(app).observe("com.example.a", true)
    advance(2_000)
    TimePlan.get(app).stop()
    call("configure", """{"plan":[{"id":"d","kind":"daily","enabled":true,"minutes":60,"apps":["app:com.example.a","app:com.example.b"]}]}""")
    val status = call("timeStatus") as Map<*, *>
    assertEquals(mapOf("app:com.example.a" to 58_000L, "app:com.example.b" to 30_000L), used(status))
    assertEquals(true, status["usageAccess"])
    assertEquals(emptyMap<String, Any>(), status["blocks"])
    // The android package and a malformed id are dropped, while a browser target with no recorded
    // time reports zero.
    assertEquals(mapOf("app:com.example.a" to 58_000L, "browser:youtube" to 0L),
      used(call("previewUsage", """["app:com.example.a","app:android","browser:youtube","bogus"]""")))
    // Once usage access is revoked, previewUsage reports that and counts nothing for b.
    usageAccess(AppOpsManager.MODE_IGNORED)
    advance(3_000)
    val denied = call("previewUsage", """["app:com.example.b"]""") as Map<*, *>
    assertEquals(false, denied["usageAccess"])
    assertEquals(mapOf("app:com.example.b" to 0L), used(denied))
  }

  @Test
  fun setBrowserCountsThisAppsTimeToTheChosenTarget() {
    val targets = """["browser:instagram","browser:youtube"]"""
    // setBrowser makes this app's own foreground time count toward browser:instagram, and
    // timeStatus records the 2 s that passed.
    call("setBrowser", "instagram")
    advance(2_000)
    call("timeStatus")
    assertEquals(mapOf("browser:instagram" to 2_000L, "browser:youtube" to 0L), used(call("previewUsage", targets)))
    // An unknown target stops the counting, so instagram stays at 2 s.
    call("setBrowser", "other")
    advance(2_000)
    call("timeStatus")
    assertEquals(mapOf("browser:instagram" to 2_000L, "browser:youtube" to 0L), used(call("previewUsage", targets)))
  }

  @Test
  fun appsListsLaunchableAppsOnceByLabel() {
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    // Only a and b are listed: the home app, the system app and this app are left out, the
    // duplicate a appears once, and labels sort ignoring case.
    install("com.example.b"); install("com.example.a"); install("com.example.home"); install("com.example.sys", system = true)
    resolve(launcher, "com.example.b", "Beta")
    resolve(launcher, "com.example.a", "alpha")
    resolve(launcher, "com.example.a", "alpha")
    resolve(launcher, "com.example.home"); resolve(launcher, "com.example.sys"); resolve(launcher, app.packageName)
    resolve(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), "com.example.home")
    assertEquals(listOf("alpha", "Beta"), (call("apps") as List<*>).map { (it as Map<*, *>)["label"] })
  }

  @Test
  fun rulesReadBarePackagesOnlyBeforeSchemaVersion2() {
    install("com.example.a")
    // Before schemaVersion 2, bare package names become app: ids and Instagram also brings its
    // browser target. Rule x, whose only app is android, ends up empty and is dropped.
    val plan = """"plan":[{"id":"r","apps":["com.instagram.android","com.example.a","app:com.example.b"]},{"id":"x","apps":["android"]}]"""
    val rules = TimePlan.get(app).rules(JSONObject("{$plan}"))
    assertEquals(listOf("r"), rules.map { it.id })
    assertEquals(setOf("app:com.instagram.android", "browser:instagram", "app:com.example.a"), rules[0].apps)
    // From schemaVersion 2 bare names are ignored, and app:com.example.b is not installed, so no
    // rule survives.
    assertEquals(emptyList<TimeRule>(), TimePlan.get(app).rules(JSONObject("{\"schemaVersion\":2,$plan}")))
  }

  @Test
  fun tooManyUsageEventsMarkUsageUnhealthy() {
    install("com.example.a")
    usageAccess(AppOpsManager.MODE_ALLOWED)
    advance(600_000)
    // With 100,000 events, one per millisecond, the usage result is flagged unhealthy.
    events(*Array(100_000) { "com.example.a" to it + 1L })
    assertEquals(false, (call("previewUsage", """["app:com.example.a"]""") as Map<*, *>)["usageHealthy"])
  }

  @Test
  fun safeAppsRefusesBadNamesSystemAppsAndRoleHolders() {
    install("com.example.a"); install("com.example.sys", system = true); install("com.example.dial")
    assertTrue(SafeApps.allowed(app, "com.example.a"))
    // YouTube is allowed even though it is not installed here.
    assertTrue(SafeApps.allowed(app, "com.google.android.youtube"))
    // Refused here: the platform package, a name starting with a digit, the settings app, this
    // app, a system app and an uninstalled package.
    for (pkg in listOf("android", "1com.example", "com.android.settings", app.packageName, "com.example.sys", "com.example.missing")) {
      assertFalse(pkg, SafeApps.allowed(app, pkg))
    }
    resolve(Intent(Intent.ACTION_DIAL), "com.example.dial")
    // The package that handles the dial intent is refused.
    assertFalse(SafeApps.allowed(app, "com.example.dial"))
    // A package that becomes the launcher is refused even after it was allowed once.
    resolve(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), "com.example.a")
    assertFalse(SafeApps.allowed(app, "com.example.a"))
  }
}
