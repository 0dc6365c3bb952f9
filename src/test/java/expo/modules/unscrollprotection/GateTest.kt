/*
 * Drives ProtectionService with accessibility window events and checks the overlay it draws. It
 * covers a pause rule's gate and its two buttons, daily and session limits fed from usage-stats
 * events, and Instagram's curtain, which leaves only the Following feed, Messages, profile, inbox
 * and account search usable. NodeSearchShadow lets the service search the node trees built here by
 * view id. The helpers read the single overlay's texts and press its buttons by label.
 */
package expo.modules.unscrollprotection

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.app.AppOpsManager
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.graphics.Rect
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK
import android.widget.Button
import android.widget.TextView
import java.text.DateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAccessibilityNodeInfo

/** Answers a view-id search from the node tree, as the system answers it from the window's views. */
@Implements(AccessibilityNodeInfo::class)
class NodeSearchShadow : ShadowAccessibilityNodeInfo() {
  /**
   * The node whose search is being answered; Robolectric injects it into this field.
   */
  @field:RealObject lateinit var node: AccessibilityNodeInfo

  /**
   * Searches depth-first: first the node itself if its id matches, then every match under each
   * child in order. Matches nested at any depth are found, and an id that appears nowhere yields
   * an empty list.
   */
  @Implementation
  fun findAccessibilityNodeInfosByViewId(viewId: String): List<AccessibilityNodeInfo> =
    listOfNotNull(node.takeIf { it.viewIdResourceName == viewId }) +
      (0 until node.childCount).flatMap { node.getChild(it).findAccessibilityNodeInfosByViewId(viewId) }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NodeSearchShadow::class])
class GateTest : ServiceHost() {
  private val ig = "com.instagram.android"
  /**
   * Flattens a view hierarchy with each parent before its children, so texts and buttons come out
   * in layout order.
   */
  private fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
  /**
   * single() fails the test unless exactly one overlay window is attached.
   */
  private fun texts() = views(overlays.single()).filterIsInstance<TextView>().map { it.text.toString() }
  private fun tap(label: String) = views(overlays.single()).filterIsInstance<Button>().first { it.text == label }.performClick()
  /**
   * Turns protection on with an hour of premium time and one enabled rule over com.example.a. The
   * rule argument supplies the kind and its fields as raw JSON members.
   */
  private fun plan(rule: String) = call("configure", """{"enabled":true,"premiumRemaining":3600000,"plan":[{"id":"r","enabled":true,"apps":["app:com.example.a"],$rule}]}""")

  @Test
  fun aPauseRuleCoversTheAppUntilItsEnd() {
    install("com.example.a")
    // The pause lasts until wall time 9,000,000 ms, and the gate shows that instant in the
    // device's short time format.
    plan(""""kind":"pause","until":9000000""")
    open(node("com.example.a"))
    assertEquals(listOf("briveTor", "Time for a pause", "Available after " + DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(9_000_000)),
      "Home screen", "View rule"), texts())
    tap("Home screen")
    // Home removes the overlay and sends exactly one global Home action.
    assertEquals(listOf(0, GLOBAL_ACTION_HOME), listOf(overlays.size) + actions)
    open(node("com.example.a"))
    tap("View rule")
    assertEquals(0, overlays.size)
    // View rule closes the overlay and starts this app's own activity on the controls deep link.
    val rule = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW to "brivetor-android://controls", rule.action to rule.dataString)
    assertEquals(app.packageName, rule.component?.packageName)
  }

  @Test
  fun dailyAndSessionRulesBlockAndBlockedTimeIsNotUse() {
    install("com.example.a")
    usageAccess(AppOpsManager.MODE_ALLOWED)
    // Together with the minute the setup already advanced, the clock now passes both events. The
    // span from 1 s to 62 s is 61 s of use, which is over the one-minute daily limit.
    advance(10_000)
    val events = shadowOf(app.getSystemService(UsageStatsManager::class.java))
    events.addEvent("com.example.a", 1_000, Event.ACTIVITY_RESUMED)
    events.addEvent("com.example.a", 62_000, Event.ACTIVITY_PAUSED)
    plan(""""kind":"daily","minutes":1""")
    open(node("com.example.a"))
    assertEquals(listOf("Today's limit is reached", "Available again tomorrow."), texts().subList(1, 3))
    plan(""""kind":"session","minutes":1""")
    val start = SystemClock.elapsedRealtime() // Robolectric keeps the wall clock of the app's classes with it
    // The session starts now, so the first open is let through and the one-minute session ends 60
    // s later.
    events.addEvent("com.example.a", start, Event.ACTIVITY_RESUMED)
    open(node("com.example.a"))
    assertEquals(0, overlays.size)
    // After 70 s the break screen appears with no new window event, so the service must recheck
    // from a task posted on the main looper.
    advance(70_000)
    assertEquals("Five-minute break", texts()[1])
    val status = call("timeStatus") as Map<*, *>
    // The session ends at start + 60 s, and the cooldown runs five minutes more, to start + 360 s.
    assertEquals(mapOf("endsAt" to start + 60_000, "cooldownUntil" to start + 360_000), (status["sessions"] as Map<*, *>)["r"])
    // Used time is about 61 s from the first pair plus about 60 s of session, without the 10 s the
    // app sat blocked. The range allows for a few ms of drift.
    assertTrue((status["used"] as Map<*, *>)["app:com.example.a"] as Long in 120_000L..122_000L)
  }

  @Test
  fun instagramKeepsOnlyTheFollowingFeed() {
    call("configure", """{"enabled":true,"smart":{"instagram":true},"premiumRemaining":3600000}""")
    val logo = node(ig, "title_logo", bounds = Rect(0, 50, 300, 150))
    val tabs = arrayOf(node(ig, "feed_tab", bounds = Rect(0, 2250, 200, 2400), selected = true), node(ig, "direct_tab", bounds = Rect(800, 2250, 1000, 2400)))
    val home = arrayOf(node(ig, "main_feed_action_bar", bounds = Rect(0, 0, 1080, 200), children = arrayOf(logo)), node(ig, "tab_bar", bounds = Rect(0, 2250, 1080, 2400), children = tabs))
    open(node(ig, children = home))
    val curtain = overlays.single().layoutParams as WindowManager.LayoutParams
    // The curtain starts below the action bar at y 200 and stops at the tab bar's top, 2250 − 200
    // = 2050 px tall, so both bars stay usable.
    assertEquals(listOf(200, 2050), listOf(curtain.y, curtain.height))
    assertTrue("Only your Following feed" in texts())
    tap("Messages")
    // The overlay's Messages button clicks Instagram's own direct tab node.
    assertEquals(listOf(ACTION_CLICK), shadowOf(tabs[1]).performedActions)
    tap("Open Following")
    assertEquals(listOf(ACTION_CLICK), shadowOf(logo).performedActions)
    // Once the logo's menu shows a Following item, a posted task clicks it; that task has run
    // after 150 ms.
    val following = node(ig, "context_menu_item_label", "Following", Rect(100, 300, 500, 400))
    open(node(ig, children = home + following))
    advance(150)
    assertEquals(listOf(ACTION_CLICK), shadowOf(following).performedActions)
    val title = node(ig, "action_bar_title", "Following", Rect(100, 50, 500, 150))
    // Each of these screens (the Following title, profile, inbox, Accounts search) removes the
    // curtain, and going back to the bare home screen adds it again.
    for (open in listOf(arrayOf(title), arrayOf(node(ig, "profile_action_bar")), arrayOf(node(ig, "direct_inbox_action_bar")),
      arrayOf(node(ig, "search_tab", selected = true), node(ig, "search_category_tab", "Accounts", Rect(0, 200, 300, 300), true)))) {
      open(node(ig, children = home + open))
      assertEquals(0, overlays.size)
      open(node(ig, children = home))
      assertEquals(1, overlays.size)
    }
    // Explore's grid with its search bar gets a full block, whose way out is Home.
    open(node(ig, children = arrayOf(node(ig, "explore_tab", selected = true), node(ig, "explore_grid"), node(ig, "action_bar_search_edit_text", bounds = Rect(0, 0, 1080, 200)))))
    assertTrue("Explore is paused" in texts())
    tap("Leave Instagram")
    assertEquals(listOf(0, GLOBAL_ACTION_HOME), listOf(overlays.size) + actions)
  }
}
