package com.brivetor.android

import expo.modules.unscrollprotection.ServiceHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts the app as Android does and prints what BrivetorProtection.status() answers. */
@RunWith(RobolectricTestRunner::class)
class Start : ServiceHost() {
  @Test
  fun start() {
    // The user has turned the service on: the system lists it as enabled; ServiceHost created and connected it.
    enable(app.packageName)
    Robolectric.buildActivity(MainActivity::class.java).setup()
    println(call("status"))
  }
}
