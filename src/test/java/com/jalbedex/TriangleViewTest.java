/*
 * Draws TriangleAndroidView at 100x100 through HostExample and checks pixels inside and outside
 * the triangle, with and without the color prop.
 */
package com.jalbedex;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class TriangleViewTest {

  private Bitmap draw(Properties props) throws Exception {
    ReactApplicationContext context = HostExample.startHost();
    for (ViewManager manager : new JalbedexPackage().createViewManagers(context)) {
      if (manager.getName().equals("TriangleAndroidView")) {
        return HostExample.drawView(context, manager, 100, props);
      }
    }
    throw new AssertionError("TriangleAndroidView is not registered");
  }

  @Test
  public void triangleIsFilledInItsColourAndBlackWhenUnset() throws Exception {
    Properties props = new Properties();
    props.setProperty("color", "#00ff00");
    Bitmap green = draw(props);
    // At y = 70 the triangle spans x 15 to 85, so (50, 70) is inside; at y = 5 it spans only 47.5
    // to 52.5, which leaves both top corners clear.
    assertEquals(Color.GREEN, green.getPixel(50, 70));
    assertEquals(Color.TRANSPARENT, green.getPixel(5, 5));
    assertEquals(Color.TRANSPARENT, green.getPixel(95, 5));

    // With no color prop, the paint keeps its initial black.
    assertEquals(Color.BLACK, draw(new Properties()).getPixel(50, 70));
  }
}
