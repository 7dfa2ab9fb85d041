/*
 * Spinner adapter over the last seven days. It keeps a display label and a timestamp string for
 * each day at the same index, showing the label and putting the timestamp in the view's tag for
 * the caller to read. The list is fixed when the adapter is built.
 */
package com.mitaria.em.widgets;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.dallaro.electricMiles.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SpinnerDateAdapter extends BaseAdapter implements SpinnerAdapter {

  private static String TAG = "ElectricMiles.SpinnerDateAdapter";
  private static boolean DEBUG = false;

  /**
   * Parallel lists: index i in labels names the day whose timestamp is at index i in dates.
   */
  List<String> dates, labels;
  LayoutInflater inflater;
  static final String dateFormatString = "yyyy-MM-dd'T'HH:mm:ss";
  static final String weekdayFormatString = "EEEE";
  static final SimpleDateFormat weekdayFormat = new SimpleDateFormat(
      weekdayFormatString);
  /**
   * Public because the timestamps it writes are what the form sends as the completion time. It has
   * no zone suffix and reflects the device's default zone.
   */
  public static final SimpleDateFormat dateFormat = new SimpleDateFormat(
      dateFormatString);

  public SpinnerDateAdapter(Context context) {
    inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    labels = new ArrayList<String>();
    dates = new ArrayList<String>();

    // Every entry keeps the current time of day and only steps back whole days. Built on a
    // Wednesday at 14:30, the labels are Today, Yesterday, Monday, Sunday, Saturday, Friday and
    // Thursday, each at 14:30.
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeZone(TimeZone.getDefault());
    Date day = calendar.getTime();

    dates.add(dateFormat.format(day));
    labels.add("Today");
    if (DEBUG) {
      Log.d(TAG, "today : " + dateFormat.format(day));
    }

    calendar.add(Calendar.DAY_OF_YEAR, -1);
    day = calendar.getTime();
    dates.add(dateFormat.format(day));
    labels.add("Yesterday");
    if (DEBUG) {
      Log.d(TAG, "yesterday : " + dateFormat.format(day));
    }

    // Five more days after Yesterday, each labelled with its full weekday name, making seven
    // entries in all.
    for (int i = 0; i < 5; i++) {
      // more days, oh joy
      calendar.add(Calendar.DAY_OF_YEAR, -1);
      day = calendar.getTime();
      dates.add(dateFormat.format(day));
      labels.add(weekdayFormat.format(day));
    }

  }

  @Override
  public int getCount() {
    return dates.size();
  }

  /**
   * Returns the label, not the timestamp, so the spinner's selected item prints as "Today", a
   * weekday, and so on.
   */
  @Override
  public Object getItem(int position) {
    return labels.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * Reuses convertView when given and stores the position's timestamp as the view's tag. This is
   * where the form's getSelectedView().getTag() gets its date.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view;
    if (convertView != null) {
      view = convertView;
    } else {
      view = inflater.inflate(R.layout.postdate_label, null);
    }
    TextView label = (TextView) view.findViewById(R.id.postedatelabel);
    label.setText(labels.get(position));

    view.setTag(dates.get(position));

    return view;
  }

}
