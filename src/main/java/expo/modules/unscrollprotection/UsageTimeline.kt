/*
 * Replays UsageEvents in order to total foreground time per allowed package from start onward.
 * Each transition closes the running interval for the current app, crediting it only while the
 * screen is interactive, and finish closes the last one at now.
 */
package expo.modules.unscrollprotection

import android.app.usage.UsageEvents
import kotlin.math.max

class UsageTimeline(private val start: Long, private val allowed: Set<String>) {
  private var current: String? = null
  private var activity: String? = null
  private var since = start
  private var interactive = true
  private val mutableTotals = linkedMapOf<String, Long>()
  val totals: Map<String, Long> get() = mutableTotals

  private fun close(at: Long) {
    val app = current
    // Intervals that began before start are clipped to it, and negative spans count as zero.
    if (interactive && app != null && app in allowed) mutableTotals[app] = (mutableTotals[app] ?: 0) + (at - max(since, start)).coerceAtLeast(0)
    since = at
  }

  fun event(type: Int, pkg: String?, cls: String?, at: Long) {
    when (type) {
      UsageEvents.Event.ACTIVITY_RESUMED -> { close(at); current = pkg; activity = cls; since = at }
      // A pause from another app or activity is ignored, so a late pause from the previous
      // activity does not end the current one.
      UsageEvents.Event.ACTIVITY_PAUSED -> if (current == pkg && (activity == null || cls == activity)) { close(at); current = null; activity = null }
      UsageEvents.Event.SCREEN_NON_INTERACTIVE, UsageEvents.Event.KEYGUARD_SHOWN, UsageEvents.Event.DEVICE_SHUTDOWN -> { close(at); interactive = false; current = null; activity = null }
      // Only resets the interval clock, because the non-interactive stretch was already closed and
      // credits nothing.
      UsageEvents.Event.SCREEN_INTERACTIVE, UsageEvents.Event.KEYGUARD_HIDDEN -> { interactive = true; since = at }
    }
  }

  fun finish(now: Long): Map<String, Long> { close(now); return totals }
}
