/*
 * Result of TimePolicy.block: rule id, rule kind, and the millisecond time blocking ends.
 */
package expo.modules.unscrollprotection

data class TimeBlock(
  val id: String,
  val kind: String,
  val until: Long
)
