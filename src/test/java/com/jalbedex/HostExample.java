/*
 * Runs one bridged call on a Robolectric device with no JavaScript runtime. startHost sets up the
 * context and Fresco; call finds a module's @ReactMethod by reflection and invokes it with one
 * String and a SettledPromise; drawView creates, configures and renders a view manager's view. The
 * run test reads its call and arguments from system properties, while the other tests use the
 * static helpers directly. SettledPromise is the only state shared between the caller and the
 * module's thread.
 */
package com.jalbedex;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.soloader.SoLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does React Native's part for one call: the README's start command runs it, e.g.
 * {@code mvn -q test -Dtest=HostExample -Dcall=BBGifConverter.lengthOfVideo -Darg=file:///tmp/a.mp4}
 * or {@code -Dcall=TriangleAndroidView -Dcolor=#ff0000 -Dsize=120}. It prints what the call settles
 * with, the intent it starts, or the PNG the view draws.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

  @Test
  public void run() throws Exception {
    ReactApplicationContext context = startHost();
    String call = System.getProperty("call");
    // View managers are matched first, by their whole name, so a name with no dot such as
    // TriangleAndroidView never reaches call, which splits on the dot.
    for (ViewManager manager : new JalbedexPackage().createViewManagers(context)) {
      if (manager.getName().equals(call)) {
        File png = File.createTempFile(call, ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
          // All system properties are passed as props, so any -D whose key is a prop's name sets
          // that prop; size defaults to 100 pixels.
          drawView(context, manager, Integer.getInteger("size", 100), System.getProperties()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("view drawn to: " + png);
        return;
      }
    }
    SettledPromise promise = call(context, call, System.getProperty("arg"));
    // A null result means the method took no arguments, so its effect is read as the activity it
    // started.
    if (promise == null) {
      System.out.println("started: " + shadowOf((Application) context.getApplicationContext()).getNextStartedActivity());
    } else if (promise.code != null) {
      System.out.println("rejected: " + promise.code + " " + promise.value);
    } else {
      System.out.println("settled: " + promise.value);
      if (String.valueOf(promise.value).startsWith("file:")) {
        // Robolectric deletes its app folders at exit, so the result is kept beside the build.
        Uri result = Uri.parse((String) promise.value);
        File kept = new File("target/host", result.getLastPathSegment());
        kept.getParentFile().mkdirs();
        Files.copy(new File(result.getPath()).toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.out.println("kept as: " + kept.getAbsolutePath());
      }
    }
  }

  /** What RN does before any module runs: its context over the app, and Fresco set up. */
  static ReactApplicationContext startHost() {
    Application app = RuntimeEnvironment.getApplication();
    // SoLoader is put in test mode and Fresco's native code is turned off, so neither tries to
    // load Android native libraries on the host JVM.
    SoLoader.setInTestMode();
    Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).experiment().setNativeCodeDisabled(true).build());
    return new ReactApplicationContext(app);
  }

  /**
   * Calls "Module.method" as the bridge does: the module by name from the package, the @ReactMethod
   * by name, with the argument and a Promise or Callback, and waits until that is settled; null for
   * a method that takes neither.
   */
  static SettledPromise call(ReactApplicationContext context, String call, String arg) throws Exception {
    String[] names = call.split("\\.");
    SettledPromise promise = new SettledPromise();
    for (NativeModule module : new JalbedexPackage().createNativeModules(context)) {
      // Only the module whose getName matches is searched, and only the methods its own class
      // declares; the first @ReactMethod with that name wins.
      for (Method method : module.getName().equals(names[0]) ? module.getClass().getDeclaredMethods() : new Method[0]) {
        if (method.getName().equals(names[1]) && method.isAnnotationPresent(ReactMethod.class)) {
          if (method.getParameterTypes().length == 0) {
            method.invoke(module);
            return null;
          }
          // Any @ReactMethod that takes parameters is given exactly (arg, promise); SettledPromise
          // is both a Promise and a Callback, so either parameter type accepts it.
          method.invoke(module, arg, promise);
          promise.await();
          return promise;
        }
      }
    }
    throw new IllegalArgumentException("No method " + call);
  }

  /** Creates the view as RN does, sets each @ReactProp found in props, and draws it. */
  static Bitmap drawView(ReactApplicationContext context, ViewManager manager, int size, Properties props) throws Exception {
    // The mocked CatalystInstance uses deep stubs, so every chained call on it returns another
    // mock rather than null.
    context.initializeWithInstance(mock(CatalystInstance.class, RETURNS_DEEP_STUBS));
    View view = manager.createView(new ThemedReactContext(context, context), null);
    for (Method setter : manager.getClass().getMethods()) {
      ReactProp prop = setter.getAnnotation(ReactProp.class);
      // getMethods includes inherited public setters, so props declared by parent managers can be
      // set too.
      String value = prop == null ? null : props.getProperty(prop.name());
      if (value != null) {
        // Only Color props are converted, by Color.parseColor; every other prop gets the text as
        // given, so only String props accept it.
        setter.invoke(manager, view, "Color".equals(prop.customType()) ? Color.parseColor(value) : value);
      }
    }
    view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, size, size);
    // A new ARGB_8888 bitmap starts fully transparent, so pixels the view leaves unpainted read as
    // Color.TRANSPARENT.
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap;
  }

  /** A Promise that is also a Callback, and keeps what it is settled with. */
  static class SettledPromise implements Promise, Callback {
    final CountDownLatch settled = new CountDownLatch(1);
    /**
     * These fields are volatile because the module's thread writes them and the test thread reads
     * them.
     */
    volatile String code;
    volatile Object value;

    void await() throws InterruptedException {
      // The modules settle from their own threads; Fresco may also post to the main looper.
      for (int i = 0; i < 1200 && !settled.await(100, TimeUnit.MILLISECONDS); i++) {
        shadowOf(Looper.getMainLooper()).idle();
      }
    }

    private void settle(String code, Object value) {
      this.code = code;
      this.value = value;
      // A second settle overwrites code and value; the latch stays at zero.
      settled.countDown();
    }

    @Override public void resolve(Object value) { settle(null, value); }
    /**
     * A Callback's arguments are kept as a List, so tests compare value with lists.
     */
    @Override public void invoke(Object... args) { settle(null, Arrays.asList(args)); }
    @Override public void reject(String code, String message) { settle(code, message); }
    @Override public void reject(String code, Throwable e) { settle(code, e); }
    /**
     * This form keeps only the message and drops the throwable; reject(message) stores the message
     * as the code, and reject(Throwable) stores its toString as the code.
     */
    @Override public void reject(String code, String message, Throwable e) { settle(code, message); }
    @Override public void reject(String message) { settle(message, null); }
    @Override public void reject(Throwable e) { settle(e.toString(), e); }
  }
}
