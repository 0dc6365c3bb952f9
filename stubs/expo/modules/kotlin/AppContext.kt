// Stand-in for the Expo modules runtime's AppContext (no JVM build): the context a module runs in.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
