/*
 * Base for tests that need a running ProtectionService. Before each test it advances the clock a
 * minute, creates the service and calls its protected onServiceConnected, as the system does once
 * the service is enabled. Tests build accessibility node trees with node, and open puts a root in
 * one focused window and sends a window-state event. They then read back the global actions
 * performed and the overlay views attached through the service's window manager.
 */
package expo.modules.unscrollprotection

import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.TextView
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** ProtectionService created from the manifest and connected as the system does once it is enabled. */
abstract class ServiceHost : HostTest() {
  lateinit var controller: ServiceController<ProtectionService>
  val service get() = controller.get()
  val actions get() = shadowOf(service).globalActionsPerformed
  /**
   * The views added through the service's window manager, as Robolectric's window manager records
   * them.
   */
  val overlays get() = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views

  @Before
  fun connect() {
    advance(60_000) // the device has been up a while
    controller = Robolectric.buildService(ProtectionService::class.java).create()
    // onServiceConnected is protected, so it is called by reflection.
    AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
  }

  fun node(pkg: String, id: String? = null, text: String? = null, bounds: Rect = Rect(0, 0, 1080, 2400),
    selected: Boolean = false, vararg children: AccessibilityNodeInfo): AccessibilityNodeInfo = AccessibilityNodeInfo.obtain().apply {
    // Ids take the pkg:id/name form. Every node is visible, clickable and classed as a TextView,
    // and children attach in the given order.
    packageName = pkg; viewIdResourceName = id?.let { "$pkg:id/$it" }; this.text = text; setBoundsInScreen(bounds)
    isVisibleToUser = true; isSelected = selected; isClickable = true; className = TextView::class.java.name
    children.forEach { shadowOf(this).addChild(it) }
  }

  fun window(root: AccessibilityNodeInfo, type: Int = AccessibilityWindowInfo.TYPE_APPLICATION, id: Int = 1): AccessibilityWindowInfo =
    AccessibilityWindowInfo.obtain().also { shadowOf(it).apply { setType(type); setId(id); setFocused(true); setActive(true); setRoot(root) } }

  fun event(pkg: String, windowId: Int = 1, type: Int = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) =
    service.onAccessibilityEvent(AccessibilityEvent(type).apply { packageName = pkg; setWindowId(windowId) })

  /** The app of this root comes to the front in one focused window. */
  fun open(root: AccessibilityNodeInfo) {
    shadowOf(service).setWindows(listOf(window(root)))
    // The windows are set before the event, so the service finds the new root when it handles the
    // event.
    event(root.packageName.toString())
  }
}
