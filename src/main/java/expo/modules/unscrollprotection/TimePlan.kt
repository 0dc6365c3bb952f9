/*
 * Tracks today's foreground time for app and browser targets and decides whether a configured rule
 * blocks a target. observe() adds each interval either to local (browser time) or to ignored (time
 * spent while a target was excluded), and stores both in shared preferences under the current
 * midnight. Both maps reset when the day changes. usage() merges local with app totals rebuilt
 * from the system usage event stream, cached for two seconds. block(), snapshot() and preview()
 * parse rules from config, fetch usage and let reason() choose the block, while session() keeps
 * each session rule's window across reboots.
 */
package expo.modules.unscrollprotection

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * One shared instance is built lazily by get() on the application context, so every caller shares
 * the same counters.
 */
class TimePlan(private val context: Context) {
  companion object {
    private var instance: TimePlan? = null
    /**
     * Target credited by observe() when this app itself is in the foreground; snapshot() also
     * reads it from other threads, hence volatile.
     */
    @Volatile var browser: String? = null
    @Synchronized fun get(context: Context) = instance ?: TimePlan(context.applicationContext).also { instance = it }
  }
  private val prefs = context.getSharedPreferences("brivetor_time", Context.MODE_PRIVATE)
  /**
   * Midnight timestamp of the day that local and ignored belong to.
   */
  private var day = TimePolicy.midnight(System.currentTimeMillis())
  private var local = read("local")
  private var ignored = read("ignored")
  private val sessions = read("sessions")
  private var observed: String? = null
  private var blocked = false
  private var lastWall = System.currentTimeMillis()
  private var lastMono = SystemClock.elapsedRealtime()
  /**
   * Counts unsaved increments; observe() saves after five of them, or at once when observation
   * stops.
   */
  private var dirty = 0
  private var cachedAt = 0L
  private var cachedApps: Set<String> = emptySet()
  private var cachedUsage: Map<String, Long> = emptyMap()
  private var usageHealthy = true

  init {
    // Counters from a stored earlier day are dropped here, but sessions are kept because they
    // carry their own end times.
    if (prefs.getLong("day", 0) != day) {
      local = JSONObject()
      ignored = JSONObject()
    }
    // Move usage stored under old package keys to their browser targets.
    mapOf("com.instagram.android" to "browser:instagram", "com.google.android.youtube" to "browser:youtube").forEach { (oldKey, target) ->
      if (local.has(oldKey)) {
        // Keeps the larger of the two values rather than adding them.
        local.put(target, max(local.optLong(target), local.optLong(oldKey)))
        local.remove(oldKey)
      }
    }
  }

  /**
   * Missing or malformed stored JSON yields an empty object, so loading state never throws.
   */
  private fun read(key: String) = try { JSONObject(prefs.getString(key, "{}") ?: "{}") } catch (_: Exception) { JSONObject() }
  private fun config() = try {
    JSONObject(context.getSharedPreferences("brivetor_protection", Context.MODE_PRIVATE).getString("config", "{}") ?: "{}")
  } catch (_: Exception) { JSONObject() }
  fun hasRules() = (config().optJSONArray("plan")?.length() ?: 0) > 0
  /**
   * Accepts the two fixed browser targets, or an "app:" target whose package passes
   * SafeApps.allowed.
   */
  private fun allowed(target: String) = target in setOf("browser:instagram", "browser:youtube") || target.startsWith("app:") && SafeApps.allowed(context, target.removePrefix("app:"))

  /**
   * Reads at most 64 rules with at most 200 entries each and drops rules left with no accepted
   * target. Accepted targets are kept as they are. Under schemaVersion 2 a bare package name is
   * discarded. Otherwise an allowed bare name becomes "app:<name>", and the two known packages
   * also gain their browser target. Start and end are clamped to 0..1439. Days keep only 0..6, and
   * non-integers read as -1 and are dropped.
   */
  fun rules(config: JSONObject): List<TimeRule> {
    val planRules = config.optJSONArray("plan") ?: return emptyList()
    return (0 until planRules.length().coerceAtMost(64)).mapNotNull { index ->
      val item = planRules.optJSONObject(index) ?: return@mapNotNull null
      val selected = item.optJSONArray("apps") ?: return@mapNotNull null
      val apps = (0 until selected.length().coerceAtMost(200)).flatMap { position ->
        val value = selected.optString(position)
        when {
          allowed(value) -> listOf(value)
          config.optInt("schemaVersion") == 2 || !SafeApps.allowed(context, value) -> emptyList()
          else -> listOf("app:$value") + when (value) {
            "com.instagram.android" -> listOf("browser:instagram")
            "com.google.android.youtube" -> listOf("browser:youtube")
            else -> emptyList()
          }
        }
      }.toSet()
      if (apps.isEmpty()) return@mapNotNull null
      val days = item.optJSONArray("days")
      TimeRule(item.optString("id"), item.optString("kind"), apps, item.optBoolean("enabled"), item.optLong("until"),
        item.optInt("minutes"), item.optInt("start").coerceIn(0, 1439), item.optInt("end").coerceIn(0, 1439),
        days?.let { array -> (0 until array.length()).map { array.optInt(it, -1) }.filter { it in 0..6 }.toSet() } ?: emptySet(),
        item.optLong("sessionUntil"))
    }
  }

  /**
   * True only when the usage-stats app-op for this uid is MODE_ALLOWED.
   */
  fun usageAccess(): Boolean = context.getSystemService(AppOpsManager::class.java)
    .checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.packageName) == AppOpsManager.MODE_ALLOWED

  private fun save() {
    prefs.edit().putLong("day", day).putString("local", local.toString()).putString("ignored", ignored.toString())
      .putString("sessions", sessions.toString()).apply()
    dirty = 0
  }

  /**
   * Credits the time since the previous call to the target observed then, and only afterwards
   * records the new target. A new day clears the counters and forces usage() to refresh its cache.
   */
  @Synchronized fun observe(pkg: String?, excluded: Boolean) {
    val now = System.currentTimeMillis()
    val mono = SystemClock.elapsedRealtime()
    val currentDay = TimePolicy.midnight(now)
    if (currentDay != day) {
      day = currentDay
      local = JSONObject()
      ignored = JSONObject()
      cachedAt = 0
    }
    // Time since the last observation, capped and not counted before today's midnight.
    val elapsed = min((mono - lastMono).coerceIn(0, 3000), (now - maxOf(lastWall, day)).coerceAtLeast(0))
    // Excluded time goes to ignored, keyed by bare package name, so usage() can subtract it from
    // the system totals. Other time is kept only for browser targets, because app time comes from
    // the event stream.
    observed?.takeIf { elapsed > 0 }?.let { target ->
      if (blocked) { ignored.put(target, ignored.optLong(target) + elapsed); dirty++ }
      else if (target.startsWith("browser:")) { local.put(target, local.optLong(target) + elapsed); dirty++ }
    }
    // This app in the foreground maps to the browser target, and an excluded package is tracked
    // under its own name. Anything else stops crediting.
    observed = when { pkg == context.packageName -> browser; excluded -> pkg; else -> null }
    blocked = excluded
    lastWall = now
    lastMono = mono
    // A null package (stop()) always flushes pending increments.
    if (dirty >= 5 || pkg == null) save()
  }

  fun stop() = observe(null, false)

  /**
   * Returns milliseconds used today for each requested target.
   */
  @Synchronized fun usage(targets: Set<String>, config: JSONObject): Map<String, Long> {
    val now = System.currentTimeMillis()
    // Rolls the day over through observe() and credits any pending interval before usage is read.
    if (TimePolicy.midnight(now) != day) { stop(); cachedAt = 0 }
    val legacy = config.optJSONObject("legacyBrowserUsage")
    val date = java.util.Calendar.getInstance().apply { timeInMillis = now }.let { "${it[java.util.Calendar.YEAR]}-${it[java.util.Calendar.MONTH] + 1}-${it[java.util.Calendar.DAY_OF_MONTH]}" }
    // Imports legacy browser totals once, only if they are dated today in unpadded year-month-day
    // form, keeping the larger value per target.
    if (!prefs.getBoolean("browserUsageMigrated", false) && legacy != null && legacy.optString("day") == date) {
      listOf("instagram", "youtube").forEach { local.put("browser:$it", max(local.optLong("browser:$it"), legacy.optJSONObject("used")?.optLong(it) ?: 0L)) }
      prefs.edit().putBoolean("browserUsageMigrated", true).apply()
      save()
    }
    val apps = targets.filter { it.startsWith("app:") }.map { it.removePrefix("app:") }.toSet()
    // The event stream is replayed when the cache is at least 2000 ms old or the set of apps has
    // changed.
    if (now - cachedAt >= 2000 || cachedApps != apps) {
      usageHealthy = true
      cachedUsage = if (apps.isNotEmpty() && usageAccess()) try {
        val tracker = UsageTimeline(day, apps)
        val statistics = context.getSystemService(UsageStatsManager::class.java)
        val events = statistics.queryEvents(day - 86_400_000L, now)
        val event = UsageEvents.Event()
        var count = 0
        // Reading stops at 100000 events. Reaching that count fails the check below, and the catch
        // then sets usageHealthy to false and returns an empty map.
        while (events != null && events.hasNextEvent() && count++ < 100_000) {
          events.getNextEvent(event)
          tracker.event(event.eventType, event.packageName, event.className, event.timeStamp)
        }
        // A missing or oversized event stream marks usage as unreliable.
        check(events != null && count < 100_000)
        tracker.finish(now)
      } catch (_: Exception) { usageHealthy = false; emptyMap() } else emptyMap()
      cachedApps = apps
      cachedAt = now
    }
    // App usage is the system total minus ignored time, floored at zero. Example: 600000 reported
    // and 120000 ignored gives 480000.
    return targets.associateWith { target ->
      when {
        target.startsWith("browser:") -> local.optLong(target)
        else -> {
          val app = target.removePrefix("app:")
          ((cachedUsage[app] ?: 0L) - ignored.optLong(app)).coerceAtLeast(0L)
        }
      }
    }
  }

  /**
   * Requires enabled, a premiumDeadline still ahead on the monotonic clock, and a boot count equal
   * to the device's current one.
   */
  private fun granted(config: JSONObject) = config.optBoolean("enabled") &&
    config.optLong("premiumDeadline") > SystemClock.elapsedRealtime() &&
    config.optInt("boot", -1) == Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0)

  /**
   * Returns the rule's window on the monotonic clock, paired with the same window on the wall
   * clock. Both forms are stored per rule id.
   */
  @Synchronized private fun session(rule: TimeRule, start: Boolean): Pair<SessionWindow, SessionWindow> {
    val now = System.currentTimeMillis()
    val mono = SystemClock.elapsedRealtime()
    val boot = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0)
    val state = sessions.optJSONObject(rule.id) ?: JSONObject()
    var endMono = state.optLong("endMono")
    var coolMono = state.optLong("coolMono")
    // After a reboot the monotonic clock restarts, so restore from wall-clock times.
    if (state.optInt("boot", -1) != boot) {
      val end = if (state.has("endWall")) state.optLong("endWall") else rule.sessionUntil
      // With no stored cooldown, it is the end plus SessionPolicy.BREAK, or 0 when no end is
      // known.
      val cool = if (state.has("coolWall")) state.optLong("coolWall") else if (end > 0) end + SessionPolicy.BREAK else 0L
      val restored = SessionPolicy.restore(end, cool, now, mono, rule.minutes)
      endMono = restored.endsAt
      coolMono = restored.cooldownUntil
    }
    val before = SessionWindow(endMono, coolMono)
    val after = SessionPolicy.advance(before, mono, rule.minutes, start)
    // Writes only on a change or after a reboot, so the stored boot count catches up.
    if (after != before || state.optInt("boot", -1) != boot) {
      sessions.put(rule.id, state.put("boot", boot).put("endMono", after.endsAt).put("coolMono", after.cooldownUntil)
        .put("endWall", if (after.endsAt > 0) after.endsAt + now - mono else 0)
        .put("coolWall", if (after.cooldownUntil > 0) after.cooldownUntil + now - mono else 0))
      save()
    }
    return after to SessionWindow(if (after.endsAt > 0) after.endsAt + now - mono else 0, if (after.cooldownUntil > 0) after.cooldownUntil + now - mono else 0)
  }

  /**
   * Collects time-rule blocks from TimePolicy and session blocks, then returns the one that lasts
   * longest, with ties broken by id.
   */
  private fun reason(rules: List<TimeRule>, target: String, config: JSONObject, used: Map<String, Long>, start: Boolean = false): TimeBlock? {
    val now = System.currentTimeMillis()
    val ruleBlocks = rules.mapNotNull { rule ->
      // Rules covering only browser targets don't depend on usage access.
      TimePolicy.block(rule, target, now, used, rule.apps.all { it.startsWith("browser:") } || usageAccess() && usageHealthy)
    }
    val sessionBlocks = rules.filter { it.kind == "session" && it.enabled && target in it.apps }.mapNotNull { rule ->
      val (runtime, wall) = session(rule, start && ruleBlocks.isEmpty() && granted(config))
      TimeBlock(rule.id, "session", wall.cooldownUntil).takeIf { SessionPolicy.blocked(runtime, SystemClock.elapsedRealtime()) }
    }
    return (ruleBlocks + sessionBlocks).sortedWith(compareByDescending<TimeBlock> { it.until }.thenBy { it.id }).firstOrNull()
  }

  /**
   * Packages rejected by SafeApps are never blocked. A session start is requested unless native
   * protection (on by default) covers this package through the config's apps list.
   */
  fun block(config: JSONObject, pkg: String): TimeBlock? {
    if (!SafeApps.allowed(context, pkg)) return null
    val configuredRules = rules(config)
    val usage = usage(configuredRules.flatMap(TimeRule::apps).toSet(), config)
    val protectNative = config.optBoolean("nativeProtectionEnabled", true)
    val nativeChosen = protectNative && (config.optJSONArray("apps")?.let { array -> (0 until array.length()).any { array.optString(it) == pkg } } == true)
    return reason(configuredRules, "app:$pkg", config, usage, !nativeChosen)
  }

  /**
   * Reports usage for allowed targets only, and its blocks map is always empty.
   */
  @Synchronized fun preview(targets: Set<String>): Map<String, Any> {
    val used = usage(targets.filter { allowed(it) }.toSet(), config())
    return mapOf("used" to used, "usageAccess" to usageAccess(), "usageHealthy" to usageHealthy, "blocks" to emptyMap<String, Any?>())
  }

  /**
   * Also removes stored sessions for rules no longer configured, then saves.
   */
  @Synchronized fun snapshot(config: JSONObject): Map<String, Any> {
    val configuredRules = rules(config)
    val configured = configuredRules.flatMap(TimeRule::apps).toSet()
    val used = usage(configured, config)
    val sessionRules = configuredRules.filter { it.kind == "session" }
    val ids = sessionRules.map(TimeRule::id).toSet()
    // Drop stored sessions whose rules no longer exist.
    sessions.keys().asSequence().toList().filterNot(ids::contains).forEach(sessions::remove)
    save()
    return mapOf(
      "usageAccess" to usageAccess(),
      "usageHealthy" to usageHealthy,
      "used" to used,
      "blocks" to configured.mapNotNull { target -> reason(configuredRules, target, config, used, target == browser)?.let { target to mapOf("id" to it.id, "kind" to it.kind, "until" to it.until) } }.toMap(),
      "sessions" to sessionRules.associate { rule -> rule.id to session(rule, false).second.let { mapOf("endsAt" to it.endsAt, "cooldownUntil" to it.cooldownUntil) } }
    )
  }
}
