/*
 * Tests ProtectionService itself. It covers tracking the foreground package from window events,
 * the check that repeats each second, sending Home for listed apps with a localized toast, and
 * leaving chosen short-video feeds with Back. It also covers dropping overlays without any action
 * when the screen is off, the device is locked or protection is disabled.
 */
package expo.modules.unscrollprotection

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.app.KeyguardManager
import android.graphics.Rect
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityWindowInfo
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServiceTest : ServiceHost() {
  private val paused = "Paused. Get back to what matters."
  /**
   * Reads the service's private foregroundPackage field by reflection.
   */
  private fun foreground() = ProtectionService::class.java.getDeclaredField("foregroundPackage").apply { isAccessible = true }.get(service)
  private val looper get() = shadowOf(Looper.getMainLooper())

  @Test
  fun windowEventsSetTheForegroundAndTheCheckRepeats() {
    assertEquals(true, (call("status") as Map<*, *>)["connected"])
    open(node("com.example.a"))
    assertEquals("com.example.a", foreground())
    // Keyboard and accessibility-overlay windows in front do not change the foreground app.
    for ((type, pkg) in listOf(AccessibilityWindowInfo.TYPE_INPUT_METHOD to "com.example.keyboard",
      AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY to "com.example.overlay")) {
      shadowOf(service).setWindows(listOf(window(node("com.example.a")), window(node(pkg), type, 2)))
      event(pkg, 2)
      assertEquals("com.example.a", foreground())
    }
    service.onInterrupt()
    // After onInterrupt the check is due one second ahead, and it is still one second ahead after
    // 5 s, so it reposts itself each time it runs. destroy clears connected and leaves nothing
    // scheduled.
    assertEquals(Duration.ofMillis(SystemClock.uptimeMillis() + 1_000), looper.nextScheduledTaskTime)
    advance(5_000)
    assertEquals(Duration.ofMillis(SystemClock.uptimeMillis() + 1_000), looper.nextScheduledTaskTime)
    controller.destroy()
    assertEquals(false, (call("status") as Map<*, *>)["connected"])
    assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
  }

  @Test
  fun aListedAppGoesHomeAtMostOncePer800ms() {
    install("com.example.a")
    call("configure", """{"enabled":true,"apps":["com.example.a"],"premiumRemaining":60000}""")
    open(node("com.example.a"))
    open(node("com.example.a"))
    // The second open right away sends no second Home, because it falls within 800 ms of the
    // first.
    assertEquals(listOf(GLOBAL_ACTION_HOME), actions)
    assertEquals(paused, ShadowToast.getTextOfLatestToast())
    advance(1_000)
    call("configure", """{"enabled":true,"apps":["com.example.a"],"premiumRemaining":60000,"language":"ru"}""")
    open(node("com.example.a"))
    // With language ru the same toast appears in Russian.
    assertEquals("Пауза. Вернитесь к тому, что важно.", ShadowToast.getTextOfLatestToast())
    // Without premium time, or with native protection off, the listed app is not sent home.
    for (config in listOf("""{"enabled":true,"apps":["com.example.a"]}""",
      """{"enabled":true,"apps":["com.example.a"],"premiumRemaining":60000,"nativeProtectionEnabled":false}""")) {
      advance(1_000)
      call("configure", config)
      open(node("com.example.a"))
    }
    assertEquals(listOf(GLOBAL_ACTION_HOME, GLOBAL_ACTION_HOME), actions)
  }

  @Test
  fun chosenShortVideoFeedsAreLeftWithBack() {
    call("configure", """{"enabled":true,"smart":{"youtube":true,"tiktok":true},"premiumRemaining":60000}""")
    val shorts = node("com.google.android.youtube", children = arrayOf(node("com.google.android.youtube", "reel_watch_player")))
    open(shorts)
    assertEquals(listOf(GLOBAL_ACTION_BACK), actions)
    assertEquals(paused, ShadowToast.getTextOfLatestToast())
    advance(1_000)
    val tab = node("com.zhiliaoapp.musically", text = "For You", bounds = Rect(0, 100, 300, 200), selected = true)
    // TikTok's selected For You tab counts as its feed and gets Back.
    open(node("com.zhiliaoapp.musically", children = arrayOf(tab)))
    advance(1_000)
    open(node("com.instagram.android", children = arrayOf(node("com.instagram.android", "clips_viewer_view_pager"))))
    // Instagram's reels pager is left alone because only youtube and tiktok were chosen.
    assertEquals(listOf(GLOBAL_ACTION_BACK, GLOBAL_ACTION_BACK), actions)
    // The feed shows up later, while content events keep arriving less than 120 ms apart.
    open(node("com.google.android.youtube"))
    advance(1_000)
    shadowOf(service).setWindows(listOf(window(shorts)))
    repeat(5) { event("com.google.android.youtube", type = AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED); advance(100) }
    // A single further Back is sent, though five content events arrive 100 ms apart.
    assertEquals(List(3) { GLOBAL_ACTION_BACK }, actions)
  }

  @Test
  fun guardsOffRemoveOverlaysAndCloseNothing() {
    install("com.example.a"); install("com.example.b")
    val power = shadowOf(app.getSystemService(PowerManager::class.java))
    val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
    val plan = """"apps":["com.example.a"],"premiumRemaining":60000,"plan":[{"id":"p","kind":"pause","enabled":true,"until":9000000000,"apps":["app:com.example.b"]}]"""
    // Each pass blocks b with the pause rule, then turns off one guard: the screen goes off, the
    // keyguard locks, or configure runs without enabled. The overlay must then go.
    for (off in listOf({ power.setIsInteractive(false) }, { keyguard.setKeyguardLocked(true) }, { call("configure", "{$plan}") })) {
      power.setIsInteractive(true); keyguard.setKeyguardLocked(false)
      call("configure", """{"enabled":true,$plan}""")
      open(node("com.example.b"))
      assertEquals(1, overlays.size)
      off()
      open(node("com.example.b"))
      assertEquals(0, overlays.size)
      // Listed app a is opened in each pass, and the final assertion shows it is never sent home.
      open(node("com.example.a"))
      advance(1_000)
    }
    assertEquals(emptyList<Int>(), actions)
  }
}
