/*
 * Settings for one blocking rule; TimePolicy.block reads different fields for the pause, daily and
 * schedule kinds.
 */
package expo.modules.unscrollprotection

data class TimeRule(
  val id: String,
  val kind: String,
  val apps: Set<String>,
  val enabled: Boolean,
  val until: Long = 0,
  val minutes: Int = 0,
  val start: Int = 0,
  val end: Int = 0,
  val days: Set<Int> = emptySet(),
  val sessionUntil: Long = 0
)
