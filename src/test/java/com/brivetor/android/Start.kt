package com.brivetor.android

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.view.accessibility.AccessibilityManager
import expo.modules.unscrollprotection.ProtectionService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app as Android does and prints what BrivetorProtection.status() answers. */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    Robolectric.buildActivity(MainActivity::class.java).setup()
    // The user turns the service on: the system lists it as enabled, creates and connects it.
    val info = AccessibilityServiceInfo().apply {
      javaClass.getMethod("setResolveInfo", ResolveInfo::class.java).invoke(this, ResolveInfo().apply {
        serviceInfo = ServiceInfo().apply { packageName = app.packageName; name = ProtectionService::class.java.name }
      })
    }
    shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(info))
    val service = Robolectric.buildService(ProtectionService::class.java).create().get()
    ProtectionService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
    println(app.reactHost.callFunction("BrivetorProtection", "status"))
  }
}
