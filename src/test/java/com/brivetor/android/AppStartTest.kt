/*
 * Starts the app under Robolectric and checks its startup wiring: React Native's new architecture
 * at the stable release level with Fabric on, the application handed to the Expo lifecycle
 * dispatcher, and BrivetorProtection reachable through the React host. It then checks that the
 * main activity shows the main surface and finishes on Back at its root.
 */
package com.brivetor.android

import android.os.Looper
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  /**
   * A getter, so each test reads the application Robolectric built for that test.
   */
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication

  @Test
  fun startsReactNativeAndRegistersTheModule() {
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)
    assertEquals(app, ApplicationLifecycleDispatcher.application)
    // Right after startup no accessibility service is listed as enabled, so status reports enabled
    // as false.
    val status = app.reactHost.callFunction("BrivetorProtection", "status") as Map<*, *>
    assertEquals(false, status["enabled"])
    assertEquals(true, status["timePlans"])
  }

  @Test
  fun activityLoadsMainAndBackAtTheRootFinishes() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals("main", activity.reactActivityDelegate.mainComponentName)
    assertEquals(listOf("main"), app.reactHost.surfaces)
    activity.onBackPressed()
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(activity.isFinishing)
  }
}
