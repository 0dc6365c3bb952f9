package com.facebook.react;

import android.app.Application;
import expo.modules.ExpoModulesPackageList;
import java.util.ArrayList;
import java.util.Arrays;

/** The app's autolinked packages, as autolinking would generate them. */
public class PackageList {
  /** Takes the application as the generated list does; these packages need nothing from it. */
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(new ExpoModulesPackageList()));
  }
}
