// Stand-in for React Native's ReactActivityDelegate (native code for Android devices, no JVM
// build): it loads the activity's main component through the application's ReactHost.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    loadApp(getMainComponentName());
  }

  protected void loadApp(String appKey) {
    ((ReactApplication) activity.getApplication()).getReactHost().startSurface(appKey);
  }
}
