package expo.modules;

import com.facebook.react.ReactPackage;
import expo.modules.kotlin.modules.Module;
import expo.modules.unscrollprotection.ProtectionModule;
import java.util.Arrays;
import java.util.List;

/** The Expo modules of this app, as autolinking would generate them. */
public class ExpoModulesPackageList implements ReactPackage {
  @Override
  public List<Class<? extends Module>> getModules() {
    return Arrays.asList(ProtectionModule.class);
  }
}
