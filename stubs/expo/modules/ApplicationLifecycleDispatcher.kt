// Stand-in for Expo's ApplicationLifecycleDispatcher (part of the Expo modules runtime, no JVM
// build). No autolinked package of this app has lifecycle listeners; it keeps the application whose
// creation was dispatched.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  var application: Application? = null
    private set

  @JvmStatic
  fun onApplicationCreate(application: Application) {
    this.application = application
  }

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
