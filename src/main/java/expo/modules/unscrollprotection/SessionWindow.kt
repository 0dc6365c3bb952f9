/*
 * Pairs two Long timestamps, endsAt and cooldownUntil, each defaulting to zero.
 */
package expo.modules.unscrollprotection

data class SessionWindow(
  val endsAt: Long = 0,
  val cooldownUntil: Long = 0
)
