/*
 * Registers a native view named "TriangleAndroidView". React creates one TriangleView per
 * instance, and the "color" prop is passed straight to TriangleView.setColor.
 */
package com.jalbedex.triangle;

import android.graphics.Color;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class TriangleViewManager extends SimpleViewManager<TriangleView> {

    @Override
    public String getName() {
        return "TriangleAndroidView";
    }

    @Override
    protected TriangleView createViewInstance(ThemedReactContext reactContext) {
        return new TriangleView(reactContext);
    }

    /**
     * The "Color" custom type turns JavaScript color values into ints; when the prop is unset or
     * removed, black is applied.
     */
    @ReactProp(name = "color", defaultInt = Color.BLACK, customType = "Color")
    public void setColor(TriangleView triangleView, int color) {
        triangleView.setColor(color);
    }
}
