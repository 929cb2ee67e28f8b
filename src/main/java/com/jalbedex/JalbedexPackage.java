/*
 * Gives React Native three native modules and one view manager. Every call builds new instances
 * over the context it is given, so a caller that asks for the modules again on each bridged call,
 * as the test host does, never shares module state between calls.
 */
package com.jalbedex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.jalbedex.gifconverter.GifConverterModule;
import com.jalbedex.opensettings.OpenSettingsModule;
import com.jalbedex.triangle.TriangleViewManager;
import com.jalbedex.watermarker.WatermarkerModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers this library's native modules and view manager with React Native.
 */
public class JalbedexPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.asList(
        new OpenSettingsModule(reactContext),
        new WatermarkerModule(reactContext),
        new GifConverterModule(reactContext));
  }

  @Override
  public List<Class<? extends JavaScriptModule>> createJSModules() {
    // No JavaScript modules are declared, so the list is empty.
    return Collections.emptyList();
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Arrays.asList(new TriangleViewManager());
  }
}
