/*
 * Tracks a timed usage session followed by a five-minute break, in elapsed-time milliseconds.
 * restore rebuilds a window from saved wall-clock deadlines, advance starts a session when
 * allowed, and blocked is true only between the session end and the break end.
 */
package expo.modules.unscrollprotection

object SessionPolicy {
  const val BREAK = 5 * 60_000L

  fun restore(
    endsWall: Long,
    coolWall: Long,
    wall: Long,
    mono: Long,
    minutes: Int
  ): SessionWindow {
    val endsAt = when {
      endsWall > wall -> mono +
        minOf(endsWall - wall, minutes * 60_000L)
      // A past end is moved back by the time since it ended, at most BREAK, and kept at 1 or more
      // so it still counts as set; ended 2 minutes ago at mono 600000 gives 480000.
      endsWall > 0 -> maxOf(1L, mono - minOf(wall - endsWall, BREAK))
      else -> 0L
    }
    // Wall-clock deadlines are converted to elapsed time, capped to one
    // session plus the break.
    val cooldownUntil = if (coolWall > wall)
      mono + minOf(coolWall - wall, minutes * 60_000L + BREAK)
    else 0L
    return SessionWindow(endsAt, cooldownUntil)
  }

  fun advance(
    previous: SessionWindow,
    now: Long,
    minutes: Int,
    start: Boolean
  ): SessionWindow {
    if (minutes !in 1..1440) return SessionWindow()
    val canStart = previous.endsAt <= 0 || now >= previous.cooldownUntil
    if (!(canStart && start)) return previous
    val endsAt = now + minutes * 60_000L
    return SessionWindow(endsAt, endsAt + BREAK)
  }

  fun blocked(window: SessionWindow, now: Long): Boolean =
    window.endsAt > 0 && now >= window.endsAt && now < window.cooldownUntil
}
