/*
 * Loads one font from the app's assets each time it is built and hands it out.
 */
package com.mitaria.em.widgets;

import android.content.Context;
import android.graphics.Typeface;

public class TypeSetter {

  Typeface myFont;

  public TypeSetter(Context self) {
    myFont = Typeface.createFromAsset(self.getAssets(), "VAGRoundedBold.ttf");
  }

  public Typeface myFont() {
    return myFont;
  }

}
