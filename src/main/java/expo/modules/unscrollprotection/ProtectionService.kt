package expo.modules.unscrollprotection

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.Toast

import java.util.ArrayDeque

import org.json.JSONObject

/**
 * Accessibility service that tracks the foreground app, shows time blocks, closes listed apps and
 * leaves short-video feeds. Every check runs on the main looper through handler.
 */
class ProtectionService : AccessibilityService() {
  companion object {
    /** True while the system service is bound. */
    @Volatile
    var connected = false
  }

  private val handler = Handler(Looper.getMainLooper())
  private var foregroundPackage: String? = null
  private var transitionPackage: String? = null
  private var transitionUntil = 0L
  private var lastBlock = 0L
  private var pending = false
  /**
   * Clears pending before checking so that events arriving during the check can schedule the next
   * one.
   */
  private val screenCheck = Runnable {
    pending = false
    checkScreen()
  }
  private val instagramGate by lazy { InstagramFeedGate(this) }
  private val plan by lazy { TimePlan.get(this) }
  private val appGate by lazy { AppTimeGate(this) }
  private val expiryCheck = object : Runnable {
    override fun run() {
      // Re-checks once a second so time limits and open guards update
      // even when no accessibility event arrives.
      if (foregroundPackage == "com.instagram.android"
        || instagramGate.visible || appGate.visible || plan.hasRules()) checkScreen()
      handler.postDelayed(this, 1_000)
    }
  }

  override fun onServiceConnected() {
    connected = true
    handler.post(expiryCheck)
  }

  override fun onDestroy() {
    connected = false
    instagramGate.dispose()
    appGate.clear()
    plan.stop()
    // Removing every callback also stops expiryCheck, so it is never reposted after destroy.
    handler.removeCallbacksAndMessages(null)
    super.onDestroy()
  }

  override fun onInterrupt() {
    instagramGate.dispose()
    appGate.clear()
    plan.stop()
    // This also removes expiryCheck, which is why it is posted again below.
    handler.removeCallbacksAndMessages(null)
    pending = false
    // Restart the periodic check.
    handler.postDelayed(expiryCheck, 1_000)
  }

  override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    event ?: return
    val eventPackage = event.packageName?.toString()

    // A window-state change names the new foreground app, except when it comes
    // from a keyboard or accessibility overlay window. This app only counts when
    // it also owns the active window. A short transition window is armed.
    if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && eventPackage != null) {
      // Events from keyboard or accessibility overlay windows do not move the foreground.
      val imeOrOverlay = windows.any {
        it.id == event.windowId && it.type in setOf(
          AccessibilityWindowInfo.TYPE_INPUT_METHOD,
          AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY
        )
      }
      val ownsActiveWindow = eventPackage == packageName &&
        rootInActiveWindow?.packageName?.toString() == packageName
      // Any other package replaces the foreground; this app only does so when it owns the active
      // window.
      val movesForeground = eventPackage != packageName || ownsActiveWindow
      if (!imeOrOverlay && movesForeground) {
        foregroundPackage = eventPackage
        transitionPackage = eventPackage
        // For the next 300 ms, only windows of this package may set the foreground or let
        // checkScreen run the guards.
        transitionUntil = SystemClock.elapsedRealtime() + 300
      }
    }

    // The focused application window decides the foreground, unless a
    // transition to another package is still settling.
    if (event.eventType == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
      val focusedApplication = windows.firstOrNull {
        it.type == AccessibilityWindowInfo.TYPE_APPLICATION && it.isFocused
      }
      val focusedPackage = focusedApplication?.root?.packageName?.toString()
      // A focused window of another package is ignored until the transition expires, so a lagging
      // window list cannot undo the state-change result.
      if (focusedPackage != null &&
        (focusedPackage == transitionPackage || SystemClock.elapsedRealtime() >= transitionUntil)
      ) foregroundPackage = focusedPackage
    }

    // Outside Instagram the feed gate is dropped.
    if (foregroundPackage != null && foregroundPackage != "com.instagram.android") {
      instagramGate.clear()
    }

    // Window changes check at once and again after 160 ms; any queued content check is replaced.
    if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ||
      event.eventType == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
      handler.removeCallbacks(screenCheck)
      pending = false
      checkScreen()
      // Check again once the new window has settled.
      pending = true
      handler.postDelayed(screenCheck, 160)
      return
    }

    // Other events are coalesced into at most one check 120 ms later. Events from this app never
    // schedule one.
    if (!pending && eventPackage != packageName) {
      pending = true
      handler.postDelayed(screenCheck, 120)
    }
  }

  private fun checkScreen() {
    val config = try {
      JSONObject(getSharedPreferences("brivetor_protection", MODE_PRIVATE).getString("config", "{}") ?: "{}")
    } catch (_: Exception) {
      // Unparseable config leaves all guards as they are.
      return
    }
    if (!config.optBoolean("enabled")) {
      instagramGate.dispose()
      appGate.clear()
      if (TimePlan.browser == null) plan.stop()
      return
    } else if (!getSystemService(PowerManager::class.java).isInteractive ||
      getSystemService(KeyguardManager::class.java).isKeyguardLocked) {
      // Screen off or locked: nothing is guarded.
      instagramGate.clear()
      appGate.clear()
      plan.stop()
      return
    }
    val root = applicationRoot() ?: run {
      instagramGate.clear()
      appGate.clear()
      plan.stop()
      return
    }
    val activePackage = root.packageName?.toString() ?: return
    // While a transition to another package is still settling, hold all guards.
    transitionPackage?.let { transitionPackage ->
      if (transitionPackage != activePackage &&
        SystemClock.elapsedRealtime() < transitionUntil) {
        instagramGate.clear()
        appGate.clear()
        plan.stop()
        return
      }
    }
    foregroundPackage = activePackage

    // The premium window is valid only within the same boot and before its deadline.
    val resumedWindowValid = config.optInt("boot", -1) ==
      Settings.Global.getInt(contentResolver, Settings.Global.BOOT_COUNT, 0) &&
      SystemClock.elapsedRealtime() < config.optLong("premiumDeadline")
    // return@let only exits the lambda, so this app falls through to the unblocked path below.
    if (resumedWindowValid) plan.block(config, activePackage)?.let { block ->
      if (activePackage == packageName) return@let
      // An active time block takes over the screen.
      instagramGate.clear()
      appGate.show(block, config.optString("language") == "ru")
      plan.observe(activePackage, true)
      return
    }
    appGate.clear()
    plan.observe(activePackage, false)

    // This app and the system settings/UI are never guarded.
    if (activePackage in setOf(packageName, "com.android.settings", "com.android.systemui")) {
      instagramGate.clear()
      return
    }

    val apps = config.optJSONArray("apps")
    val nativeProtectionEnabled = config.optBoolean("nativeProtectionEnabled", true)
    // A listed app is closed only when it is safe to close.
    val nativeBlocked = resumedWindowValid && nativeProtectionEnabled &&
      SafeApps.allowed(this, activePackage) && apps != null &&
      (0 until apps.length()).any { apps.optString(it) == activePackage }
    val smart = if (nativeProtectionEnabled) {
      config.optJSONObject("smart") ?: JSONObject()
    } else JSONObject()
    val service = when (activePackage) {
      "com.google.android.youtube" -> "youtube"
      "com.instagram.android" -> "instagram"
      "com.ss.android.ugc.trill", "com.zhiliaoapp.musically" -> "tiktok"
      else -> null
    }
    val feedSelected = service != null && resumedWindowValid && smart.optBoolean(service)
    val instagramBootstrap = feedSelected && service == "instagram" && !nativeBlocked &&
      (foregroundPackage == null || foregroundPackage == activePackage)
    instagramGate.update(root, instagramBootstrap, config.optString("language") == "ru")

    // feedSelected implies service is non-null here.
    if (!nativeBlocked && (!feedSelected || !isVideoFeed(root, service!!))) return

    val now = SystemClock.elapsedRealtime()
    // Closing triggers new window events; at most one close per 800 ms.
    if (now - lastBlock < 800) return
    lastBlock = now

    // Blocked apps go straight home; a feed is left with Back first.
    val closed = !nativeBlocked && performGlobalAction(GLOBAL_ACTION_BACK)
    if (!closed) performGlobalAction(GLOBAL_ACTION_HOME)
    val ru = config.optString("language") == "ru"
    Toast.makeText(
      this,
      if (ru) "Пауза. Вернитесь к тому, что важно." else "Paused. Get back to what matters.",
      Toast.LENGTH_SHORT
    ).show()
  }

  /** Root of the focused application window, else the active one, else the active window. */
  internal fun applicationRoot(): AccessibilityNodeInfo? =
    (windows.firstOrNull {
      it.type == AccessibilityWindowInfo.TYPE_APPLICATION && it.isFocused
    } ?: windows.firstOrNull {
      it.type == AccessibilityWindowInfo.TYPE_APPLICATION && it.isActive
    })?.root ?: rootInActiveWindow

  /**
   * Breadth-first scan limited to 180 nodes and 30 children per node, so large trees stay cheap.
   */
  private fun isVideoFeed(root: AccessibilityNodeInfo, service: String): Boolean {
    val ids = when (service) {
      "instagram" -> setOf(
        "clips_viewer_view_pager",
        "clips_viewer_view_pager_container",
        "clips_viewer_video_layout"
      )
      "tiktok" -> setOf("feed_view_pager", "feed_vertical_pager", "main_feed_fragment")
      "youtube" -> setOf("reel_watch_player", "reel_player_page_container", "shorts_player_view")
      else -> emptySet()
    }
    val tabLabels = mapOf(
      "youtube" to setOf("Shorts"),
      "tiktok" to setOf("For You", "Following", "Для вас", "Рекомендации", "Подписки"),
      "instagram" to setOf("Reels", "Видео Reels")
    )[service] ?: emptySet()
    val queue = ArrayDeque<AccessibilityNodeInfo>()
    queue.add(root)
    var visited = 0
    while (queue.isNotEmpty() && visited++ < 180) {
      val node = queue.removeFirst()
      // A known feed container id marks the feed.
      if (node.isVisibleToUser && node.packageName?.toString() == root.packageName?.toString()) {
        val id = node.viewIdResourceName?.substringAfter(":id/")
        if (id in ids) return true
      }
      // So does a selected feed tab label near the screen edge: the top quarter
      // for TikTok, the bottom fifth otherwise.
      if (node.isVisibleToUser && node.isSelected && node.isClickable && !node.isEditable && node.childCount == 0 &&
        node.packageName?.toString() == root.packageName?.toString()) {
        val bounds = Rect()
        val rootBounds = Rect()
        node.getBoundsInScreen(bounds)
        root.getBoundsInScreen(rootBounds)
        // Example: a root spanning 0..2000 means a TikTok label must end above 500; other labels
        // must start below 1600.
        val nearEdge = if (service == "tiktok") {
          bounds.bottom < rootBounds.top + rootBounds.height() / 4
        } else {
          bounds.top > rootBounds.bottom - rootBounds.height() / 5
        }
        if (nearEdge && node.className?.toString() in setOf(
          "android.widget.TextView",
          "android.widget.Button",
          "android.widget.ImageButton"
        ) &&
          ((node.contentDescription?.length ?: Int.MAX_VALUE) <= 32 &&
          node.contentDescription?.toString() in tabLabels ||
          (node.text?.length ?: Int.MAX_VALUE) <= 32 &&
          node.text?.toString() in tabLabels)) return true
      }
      for (index in 0 until node.childCount.coerceAtMost(30)) {
        node.getChild(index)?.let(queue::add)
      }
    }
    return false
  }

}
