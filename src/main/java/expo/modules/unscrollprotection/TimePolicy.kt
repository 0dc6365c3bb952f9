/*
 * Decides whether one TimeRule blocks a package at a given time, returning a TimeBlock with the
 * time the block lifts, or null. Pause, daily and schedule rules each get their own test, and all
 * Calendar math uses the device's default time zone.
 */
package expo.modules.unscrollprotection

import java.util.Calendar

object TimePolicy {
  /**
   * Truncates now to 00:00:00.000 of its local day.
   */
  fun midnight(now: Long) = Calendar.getInstance().apply { timeInMillis = now; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
  /**
   * Adds one calendar day rather than 24 hours, so days with a clock shift still land on the
   * following midnight.
   */
  fun nextMidnight(now: Long) = Calendar.getInstance().apply { timeInMillis = midnight(now); add(Calendar.DAY_OF_YEAR, 1) }.timeInMillis

  fun block(rule: TimeRule, pkg: String, now: Long, usage: Map<String, Long>, usageReady: Boolean): TimeBlock? {
    if (!rule.enabled || !rule.apps.contains(pkg)) return null
    if (rule.kind == "pause") return if (rule.until > now) TimeBlock(rule.id, "pause", rule.until) else null
    if (rule.kind == "daily") {
      // Without usage data, or with a quota outside 1..1440 minutes, a daily rule never blocks.
      if (!usageReady || rule.minutes !in 1..1440) return null
      // Usage is pooled across the rule's apps: with minutes = 30, 20 and 15 minutes of use total
      // 35, so every listed app is blocked until next midnight.
      val used = rule.apps.sumOf { usage[it] ?: 0L }
      return if (used >= rule.minutes * 60_000L) TimeBlock(rule.id, "daily", nextMidnight(now)) else null
    }
    if (rule.kind != "schedule" || rule.start == rule.end || rule.days.isEmpty()) return null
    val cal = Calendar.getInstance().apply { timeInMillis = now }
    // Maps Calendar's Sunday=1..Saturday=7 to 0..6, so days counts Sunday as 0.
    val day = cal.get(Calendar.DAY_OF_WEEK) - 1
    val minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
    val overnight = rule.start > rule.end
    // An overnight window is active if it started today, or started on the previous day and has not ended yet
    val active = if (!overnight) rule.days.contains(day) && minute in rule.start until rule.end
    else (minute >= rule.start && day in rule.days) || (minute < rule.end && ((day + 6) % 7) in rule.days)
    if (!active) return null
    cal.set(Calendar.HOUR_OF_DAY, rule.end / 60); cal.set(Calendar.MINUTE, rule.end % 60); cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
    // For start 1320 and end 360, a check at 23:00 moves the end to 06:00 tomorrow, while at 02:00
    // it stays 06:00 today.
    if (overnight && minute >= rule.start) cal.add(Calendar.DAY_OF_YEAR, 1)
    return TimeBlock(rule.id, "schedule", cal.timeInMillis)
  }
}
