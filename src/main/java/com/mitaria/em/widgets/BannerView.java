package com.mitaria.em.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The picture of an entry's photo or video in a feed row; a tap on it zooms the media.
 */
public class BannerView extends ImageView {

  /**
   * Used when inflating from layout XML, which supplies the attributes.
   */
  public BannerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

}
