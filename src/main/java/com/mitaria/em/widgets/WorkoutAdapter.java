/*
 * Backs a list of workout types in which row i shows icons[i] next to types[i]. The list stays
 * empty until populate sets how many leading types to show, so both arrays must be at least that
 * long.
 */
package com.mitaria.em.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallaro.electricMiles.R;

/**
 * Rows of workout types, each with its icon; row i is types[i].
 */
public class WorkoutAdapter extends BaseAdapter {

  String[] types;
  Drawable[] icons;
  /**
   * The number of rows shown; it is zero until populate is called.
   */
  int count;
  LayoutInflater inflater;

  public WorkoutAdapter(Context context, String[] types, Drawable[] icons) {
    this.types = types;
    this.icons = icons;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * Shows the first n types.
   */
  public void populate(int n) {
    count = n;
    // Makes the list call getCount again and redraw its rows.
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return count;
  }

  @Override
  public Object getItem(int position) {
    return types[position];
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Reuses convertView when one is given, since every row inflates the same layout.
    View view = (convertView != null) ? convertView : inflater.inflate(R.layout.workout_item, parent, false);
    ((ImageView) view.findViewById(R.id.wicon)).setImageDrawable(icons[position]);
    ((TextView) view.findViewById(R.id.type)).setText(types[position]);
    return view;
  }

}
