/*
 * Unit-tests the pure rule logic. TimePolicy decides whether a rule blocks an app now and until
 * when, SessionPolicy restores and advances a session window, and UsageTimeline sums each
 * package's foreground time from usage events.
 */
package expo.modules.unscrollprotection

import android.app.usage.UsageEvents.Event
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RulesTest {
  /** Hours into the given day of the week of Sunday 13 December 2026 (day 0). */
  private fun at(day: Int, hour: Int) = Calendar.getInstance().apply { clear(); set(2026, Calendar.DECEMBER, 13 + day, hour, 0) }.timeInMillis
  /**
   * Every check is made for app:a.
   */
  private fun block(rule: TimeRule, now: Long, used: Map<String, Long> = emptyMap(), ready: Boolean = true) =
    TimePolicy.block(rule, "app:a", now, used, ready)

  @Test
  fun timePolicy() {
    val pause = TimeRule("p", "pause", setOf("app:a"), true, until = 1_000)
    // A pause blocks before its until and stops blocking at exactly that instant.
    assertEquals(TimeBlock("p", "pause", 1_000), block(pause, 999))
    assertNull(block(pause, 1_000))
    val daily = TimeRule("d", "daily", setOf("app:a", "app:b"), true, minutes = 2)
    val used = mapOf("app:a" to 60_000L, "app:b" to 60_000L)
    // The two-minute daily limit is met by a's 60 s plus b's 60 s together, so the block lasts
    // until midnight at the start of day 2. It does not block when usage is not ready, or when
    // only a's 60 s is counted.
    assertEquals(TimeBlock("d", "daily", at(2, 0)), block(daily, at(1, 12), used))
    assertNull(block(daily, at(1, 12), used, ready = false))
    assertNull(block(daily, at(1, 12), used - "app:b"))
    val work = TimeRule("s", "schedule", setOf("app:a"), true, start = 9 * 60, end = 17 * 60, days = setOf(1))
    // A 9:00 to 17:00 schedule on day 1 blocks until 17:00 that day, and not on day 2. A start
    // equal to the end blocks nothing.
    assertEquals(TimeBlock("s", "schedule", at(1, 17)), block(work, at(1, 10)))
    assertNull(block(work, at(2, 10)))
    assertNull(block(work.copy(end = 9 * 60), at(1, 9)))
    // An overnight 22:00 to 06:00 window on day 1 covers 23:00 and 01:00 the next morning, both
    // ending at 06:00 on day 2, but not 01:00 on day 3.
    val night = work.copy(start = 22 * 60, end = 6 * 60)
    assertEquals(at(2, 6), block(night, at(1, 23))?.until)
    assertEquals(at(2, 6), block(night, at(2, 1))?.until)
    assertNull(block(night, at(3, 1)))
  }

  @Test
  fun sessionPolicy() {
    val wall = 1_000_000_000L
    val pause = SessionPolicy.BREAK
    // After a reboot the wall-clock deadlines are capped: one session, and one session and a break.
    assertEquals(SessionWindow(500_000 + 600_000, 500_000 + 600_000 + pause), SessionPolicy.restore(wall + 7_200_000, wall + 9_000_000, wall, 500_000, 10))
    // A session that ended an hour ago is placed no further back than one break before now. It is
    // never put below 1 ms, since 0 is the empty window.
    assertEquals(SessionWindow(500_000 - pause, 0), SessionPolicy.restore(wall - 3_600_000, 0, wall, 500_000, 10))
    assertEquals(SessionWindow(1, 0), SessionPolicy.restore(wall - 3_600_000, 0, wall, 100, 10))
    val window = SessionWindow(1_000, 2_000)
    // advance leaves the window alone before the cooldown ends or when the app is not in front. At
    // the cooldown with the app in front, it opens a one-minute session (60,000 ms) followed by a
    // break; with 0 minutes it clears the window.
    assertEquals(window, SessionPolicy.advance(window, 1_999, 1, true))
    assertEquals(window, SessionPolicy.advance(window, 2_000, 1, false))
    assertEquals(SessionWindow(62_000, 62_000 + pause), SessionPolicy.advance(window, 2_000, 1, true))
    assertEquals(SessionWindow(), SessionPolicy.advance(window, 2_000, 0, true))
    // A window blocks from its session end, inclusive, up to its cooldown, exclusive.
    assertEquals(listOf(false, true, false), listOf(999L, 1_000L, 2_000L).map { SessionPolicy.blocked(window, it) })
  }

  @Test
  fun usageTimeline() {
    // Counts only packages a and b, and only from 1,000 ms on.
    val timeline = UsageTimeline(1_000, setOf("a", "b"))
    listOf(
      Event.ACTIVITY_RESUMED to "a:A1:0", Event.ACTIVITY_PAUSED to "a:A2:1500", Event.ACTIVITY_PAUSED to "a:A1:2000",
      Event.ACTIVITY_RESUMED to "b:B:3000", Event.SCREEN_NON_INTERACTIVE to "::4000", Event.SCREEN_INTERACTIVE to "::5000",
      Event.ACTIVITY_RESUMED to "b:B:5000", Event.KEYGUARD_SHOWN to "::6000", Event.ACTIVITY_RESUMED to "b:B:7000",
      Event.KEYGUARD_HIDDEN to "::8000", Event.ACTIVITY_RESUMED to "a:A1:8000",
    ).forEach { (type, event) -> event.split(":").let { timeline.event(type, it[0], it[1], it[2].toLong()) } }
    // a: A1 from 0 to 2000 is clipped to 1000 ms, since A2's pause does not end it, plus 8000 to
    // 9000, giving 2000. b: 3000 to the screen going off at 4000, plus 5000 to the keyguard at
    // 6000, giving 2000; the resume at 7000 under the keyguard adds nothing.
    assertEquals(mapOf("a" to 2_000L, "b" to 2_000L), timeline.finish(9_000))
  }
}
