/*
 * Popup offering three add choices (note, workout, photo) from an inflated layout. Callers wire
 * the buttons with assignActions; the two-argument constructor also shows the popup right away.
 */
package com.mitaria.em.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.dallaro.electricMiles.R;

public class AddPopUp extends PopupWindow {
  
  LayoutInflater inflater;
  Button noteBtn, workoutBtn, photoBtn;
  View content;
  
  public AddPopUp(Context context) {
    super(context);
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
    content = inflater.inflate(R.layout.popup, null);
    setContentView(content);
    // Fixed size in pixels, not scaled for screen density.
    setWidth(402);
    setHeight(155);
    setFocusable(true);
    setTouchable(true);
    // Focusable and touchable outside, with a background drawable set, so a tap outside the popup
    // can dismiss it.
    setOutsideTouchable(true);
    setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup));
    noteBtn = (Button)content.findViewById(R.id.btn1);
    workoutBtn = (Button)content.findViewById(R.id.btn2);
    photoBtn = (Button)content.findViewById(R.id.btn3);
  }

  /**
   * Builds the popup and immediately shows it as a drop-down anchored below from.
   */
  public AddPopUp(Context context, View from) {
    this(context);
    showAsDropDown(from);
  }
  
  /**
   * Buttons btn1, btn2 and btn3 receive the note, workout and photo handlers, in that order.
   */
  public void assignActions(View.OnClickListener noteAction,
      View.OnClickListener workoutAction, View.OnClickListener photoAction) {
    noteBtn.setOnClickListener(noteAction);
    workoutBtn.setOnClickListener(workoutAction);
    photoBtn.setOnClickListener(photoAction);
  }

}
