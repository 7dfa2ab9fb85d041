/*
 * Custom top bar that inflates its own layout into itself and exposes three image buttons:
 * branding, contextual and add. Callers attach click handlers with setMenuActions, can hide the
 * contextual and add buttons with disableActions, and switch the contextual icon with toggleIcon.
 */
package com.mitaria.em.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.dallaro.electricMiles.R;

public class ActionBar extends LinearLayout {

  Button btn1, btn2, btn3;
  Context context;
  LayoutInflater inflater;
  ImageButton branded, contextual, add;
  PopupWindow addMenu;

  public ActionBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
    // Attaches the inflated layout to this LinearLayout, so the buttons can be found on the bar
    // itself.
    inflater.inflate(R.layout.actionbar, this);
    
    branded = (ImageButton) findViewById(R.id.branding_btn);
    contextual = (ImageButton) findViewById(R.id.contextual_btn);
    add = (ImageButton) findViewById(R.id.add_btn);
  }
  
  /**
   * Hides the contextual and add buttons and leaves only the branding button.
   */
  public void disableActions() {
    contextual.setVisibility(View.GONE);
    add.setVisibility(View.GONE);
  }
  
  public void setMenuActions(OnClickListener homeAction,
      OnClickListener contextAction, OnClickListener addAction) {
    branded.setOnClickListener(homeAction);
    contextual.setOnClickListener(contextAction);
    add.setOnClickListener(addAction);
  }
  
  /**
   * Values other than 0 or 1 leave the current icon unchanged.
   */
  public void toggleIcon( int val ) {
    /*
     * 0 = profile
     * 1 = home
     */
    switch (val) {
    
      case 0:
         contextual.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile));
         break;
      case 1:
        contextual.setImageDrawable(getResources().getDrawable(R.drawable.ic_home));
        break;
      default:
        break;
    }
  }

}
