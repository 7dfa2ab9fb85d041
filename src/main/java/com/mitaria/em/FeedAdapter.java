/*
 * Binds an array of feed entries to an expandable list. Each group row shows one Entry with its
 * author, headline, message, media, status line, comment and like summary and like controls. Each
 * child row shows one of that entry's comments, plus one trailing child per group that carries the
 * comment input box when it is the last child. setEntries replaces the array and the `now`
 * timestamp together, so every relative date in one data set is measured from the same moment.
 * Group and child rows share one ViewHolder class but fill different fields. Whether the user is
 * signed in, and who they are, decides which like buttons and inputs appear.
 */
package com.mitaria.em;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.mitaria.em.widgets.BannerView;
import com.mitaria.em.widgets.TypeSetter;
import com.example.android.imagedownloader.ImageDownloader;
import com.dallaro.electricMiles.DailyMileClient;
import com.dallaro.electricMiles.R;
import com.dallaro.electricMiles.data.Comment;
import com.dallaro.electricMiles.data.Entry;
import com.dallaro.electricMiles.data.Like;
import com.dallaro.electricMiles.data.Media;
import com.dallaro.electricMiles.data.User;
import com.dallaro.electricMiles.data.Workout;

import java.util.Date;

public class FeedAdapter extends BaseExpandableListAdapter
{
    public static final String TAG = "ElectricMiles.FeedAdapter";
    public static final boolean DEBUG = false;
    
    /**
     * When false, getGroupView hides the author photo instead of downloading it.
     */
    Boolean showPhoto = true;
    TypeSetter ts;
    /**
     * Reference time for every relative date string; replaced only by setEntries, so all rows of
     * one data set agree.
     */
    Date now = new Date();
    LayoutInflater inflater;
    /**
     * Both colours are read once in the constructor: nameColor tints the author's name in the
     * headline, openItemColor is the background of expanded groups and of every comment row.
     */
    int nameColor;
    int openItemColor;

    /**
     * Declared as Object[] but each element is cast to Entry when bound; stays null until
     * setEntries, and getGroupCount then reports 0.
     */
    private Object[] entries;
    /**
     * Read when the adapter is made, so each feed screen knows who is signed in. Used to hide the
     * like button on the user's own messages and likes.
     */
    final User me = DailyMileClient.getClient().getMe();
    
    /**
     * Static, so one downloader is shared by every FeedAdapter instance.
     */
    private static final ImageDownloader imageDownloader = new ImageDownloader();
    
    /**
     * Defaults to showing author photos.
     */
    public FeedAdapter(Context context)
    {
        this(context, true);
    }
    
    /**
     * The context is used only here, to build the typeface helper, the inflater and the two
     * colours; it is not kept.
     */
    public FeedAdapter(Context context, Boolean showPhoto)
    {
        this.showPhoto = showPhoto;
        ts = new TypeSetter(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        nameColor = context.getResources().getColor(R.color.display_name);
        openItemColor = context.getResources().getColor(R.color.open_item_bkg);
    }
    
    public void setShowPhoto(boolean showPhoto)
    {
        this.showPhoto = showPhoto;
    }
    
    /**
     * Nothing here calls notifyDataSetChanged, so the list only redraws when the caller asks for
     * it.
     */
    public void setEntries(Object[] entries)
    {
        this.entries = entries;
        this.now = new Date();
    }
    
    public Object getChild(int groupPosition, int childPosition)
    {
        // Expects entries[groupPosition] to be an Entry. An index equal to the number of comments
        // is the trailing slot and yields null.
        Entry e = (Entry) entries[groupPosition];
        if (e.comments == null || childPosition == e.comments.length) { // well, it's just an expanded group
            return null;
        } 
        return e.comments[childPosition];
    }

    /**
     * Ids are just the index inside the group; hasStableIds returning false matches this.
     */
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    /**
     * Caches view lookups in the row's tag so findViewById runs only when a row is first inflated.
     * Comment rows fill child, sub, name, date and photo; entry rows fill photo and every field
     * after date, and record the bound group index in position.
     */
    static class ViewHolder
    {
        View child;
        TextView sub;
        TextView name;
        TextView date;
        ImageView photo;
        
        TextView entry;
        TextView msg;
        BannerView media;
        VideoView video;
        TextView posted;
        TextView location;
        LinearLayout likes;
        LinearLayout likesHolder;
        TextView comments;
        Button addLike;
        int position;
    }
    
    /**
     * A comment is bound when getChild returns one; the trailing slot gets an empty stub with its
     * body hidden. For example, an entry with 2 comments has children 0, 1 and 2, and child 2
     * returns null, so only its input area and shadow can show.
     */
    @Override public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent)
    {
        View view = convertView;
        ViewHolder vh;
        // The open-item background is set once at inflation; recycled rows keep it because every
        // child row uses the same colour.
        if (view == null) { // initialize a new convertView
            view = inflater.inflate(R.layout.comment, null);
            vh = new ViewHolder();
            vh.sub = (TextView) view.findViewById(R.id.sub);
            vh.date = (TextView) view.findViewById(R.id.date);
            vh.photo = (ImageView) view.findViewById(R.id.comment_photo);
            vh.name = (TextView) view.findViewById(R.id.user);
            vh.child = view.findViewById(R.id.child);
            view.setBackgroundColor(openItemColor);
            view.setTag(vh);
        } else { // reuse what we can
            vh = (ViewHolder) view.getTag();
            vh.child.setVisibility(View.VISIBLE); // may have hidden 'child' in the no-comment stub mode
        }
        Comment comment = (Comment) getChild(groupPosition, childPosition);
        if (comment != null) {
            vh.sub.setText(comment.toString());
            vh.date.setText(comment.getRelativeDateString(now));
            vh.name.setTypeface(ts.myFont());
            vh.name.setText(comment.user.display_name);
            imageDownloader.download(comment.user.getPhotoURL(), vh.photo);
            vh.photo.setTag(comment.user);
        } else { // the trailing slot after the comments
            vh.child.setVisibility(View.GONE); // hide the child when this is a stub
        }
        // These are looked up on every bind rather than cached in the ViewHolder.
        ImageView bottom_shadow = (ImageView) view.findViewById(R.id.bottom_shadow);
        View entry =  view.findViewById(R.id.comment_entry_area);
        // Rows that are not last hide the input area and shadow explicitly, because a recycled
        // view may come from a row that was last.
        if (isLastChild) {
            if (DailyMileClient.getClient().isAuthenticated()) {
                entry.setVisibility(View.VISIBLE);
                EditText input = (EditText) entry.findViewById(R.id.my_comment);
                input.setHint("What do you think?");
                ImageView my_photo = (ImageView) entry.findViewById(R.id.my_photo);
                // This reads DailyMileClient.me, not the me field, which it shadows.
                User me = DailyMileClient.me;
                Button accept_button = (Button) entry.findViewById(R.id.post_comment);
                Entry e = (Entry) entries[groupPosition];
                // The post button carries the Entry it belongs to, so one click handler can serve
                // every group.
                accept_button.setTag(e);
                if (me != null) {
                    imageDownloader.download(me.getPhotoURL(), my_photo);
                }
            }
            bottom_shadow.setVisibility(View.VISIBLE);
        } else {
            entry.setVisibility(View.GONE);
            bottom_shadow.setVisibility(View.GONE);
        }
        return view;
    }

    public void addComment()
    {
        
    }

    /**
     * For example, null comments give 1 child and 3 comments give 4.
     */
    public int getChildrenCount(int groupPosition)
    {
        Entry thisEntry = (Entry) entries[groupPosition];
        // One extra child for the trailing input slot, so an entry with no comments still has one
        // child.
        return (thisEntry.comments == null ? 0 : thisEntry.comments.length) + 1;
    }

    public Object getGroup(int groupPosition)
    {
        return entries[groupPosition];
    }
    
    public int getGroupCount()
    {
        // With no data set yet, the list is empty instead of failing.
        return entries == null ? 0 : entries.length;
    }

    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    /**
     * Binds one entry row in a fixed order: reset a recycled row, then set headline, message,
     * summary, name colour, media, photo, status and location, then the expanded or collapsed
     * styling, then likes. The signed-in check comes last so that it overrides any visibility set
     * earlier.
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent)
    {
        View view = convertView;
        ViewHolder vh;
        if (convertView == null) {
            view = inflater.inflate(R.layout.entry, null);
            vh = new ViewHolder();
            vh.entry = (TextView) view.findViewById(R.id.entry);
            vh.msg = (TextView) view.findViewById(R.id.message);
            vh.photo = (ImageView) view.findViewById(R.id.photo);
            vh.posted = (TextView) view.findViewById(R.id.timeposted);
            vh.location = (TextView) view.findViewById(R.id.location);
            vh.likes = (LinearLayout) view.findViewById(R.id.likes);
            vh.likesHolder = (LinearLayout) view.findViewById(R.id.likesHolder);
            vh.comments = (TextView) view.findViewById(R.id.comment);
            vh.media = (BannerView) view.findViewById(R.id.media);
            vh.video = (VideoView) view.findViewById(R.id.video);
            vh.addLike = (Button) view.findViewById(R.id.addlike);
            view.setTag(vh);
        } else {
            // A recycled row is reset so that nothing from the previous entry shows while the new
            // images download.
            vh = (ViewHolder) convertView.getTag();
            vh.media.setVisibility(View.GONE);
            vh.video.setVisibility(View.GONE);
            vh.addLike.setVisibility(View.VISIBLE);
            vh.media.setImageBitmap(null);
            vh.photo.setImageBitmap(null);
            // and the previous entry's liker photos
            vh.likesHolder.removeAllViews();
        }
        vh.position = groupPosition;
        Entry entry = (Entry) entries[groupPosition];
        // A null entry is logged and the row is returned with only the reset above applied.
        if (entry == null) {
            Log.e(TAG, "emtpy entry!");
            return view;
        }
        User user = entry.user;
        Workout workout = entry.workout;
        // Workout entries never show the like button. Message entries hide it when the current
        // user wrote them, and otherwise tag the button with the entry.
        if (workout != null) {
            if (!workout.hasTitle()) {
                // SPANNABLE is required because the name span below casts getText() to Spannable.
                vh.entry.setText(entry.toString(), TextView.BufferType.SPANNABLE);
            } else {
                vh.entry.setText(entry + "\n" + workout.getTitle(), TextView.BufferType.SPANNABLE);
            }
            vh.addLike.setVisibility(View.GONE);
        } else { // a message
            vh.entry.setText(entry + "\n", TextView.BufferType.SPANNABLE);
            if (entry.user.equals(me)) {
                vh.addLike.setVisibility(View.GONE);
            } else {
                vh.addLike.setTag(entry);
            }
        }
        vh.entry.setTypeface(ts.myFont());
        // Expanded rows show the full message, collapsed rows the preview.
        if (isExpanded) {
            vh.msg.setText(entry.message);
        } else {
            vh.msg.setText(entry.getMessagePreview());
        }
        // Examples: no comments and no likes give "leave a comment"; 1 comment gives "one
        // comment"; 3 comments and 2 likes give "3 comments • 2 people like"; no comments and 1
        // like give "one person likes", dropping the default text.
        String commentText = "leave a comment";
        final boolean hasComments = entry.comments != null && entry.comments.length > 0;
        if (hasComments) {
            if (entry.comments.length < 2) {
                commentText = "one comment";
            } else {
                commentText = entry.comments.length + " comments";
            }
        } 
        if (entry.likes != null && entry.likes.length > 0) { // add a dot if comments
            commentText = hasComments ? commentText + " \u2022 " : "";
            if (entry.likes.length < 2) {
                commentText += "one person likes";
            } else {
                commentText += entry.likes.length + " people like";
            }
        }
        vh.comments.setText(commentText);
        // The summary line shows only while the row is collapsed.
        if (isExpanded) { 
            vh.comments.setVisibility(View.GONE);
        } else {
            vh.comments.setVisibility(View.VISIBLE);
        }
        Spannable sb = (Spannable) vh.entry.getText();
        // Colours the first display_name.length() characters, so the headline must start with the
        // author's name and be at least that long, or setSpan throws.
        sb.setSpan(new ForegroundColorSpan(nameColor), 0, user.display_name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (entry.hasMedia()) {
            String url;
            Media media = entry.getMedia();
            // Image media is downloaded from its content URL; any other type uses its preview URL.
            if (media.content.type.equalsIgnoreCase("image")) {
                url = media.content.url;
                imageDownloader.download(url, vh.media);
            } else {
                url = media.preview.url;
                imageDownloader.download(url, vh.media);
            }
            vh.media.setVisibility(View.VISIBLE);
            // Only expanded rows tag the media view with the Media; collapsed rows tag it with
            // null.
            if (isExpanded) {
                vh.media.setTag(entry.getMedia());
            } else {
                vh.media.setTag(null);
            }
        } else {
            vh.media.setVisibility(View.GONE);
        }
        if (!showPhoto) {
            vh.photo.setVisibility(View.GONE);
        } else {
            imageDownloader.download(user.getPhotoURL(), vh.photo);
            vh.photo.setTag(user);
        }
        String status;
        // For example, a workout with a rate yields "<rate> • <relative date>".
        if (entry.hasRate()) {
            status = entry.workout.getRateString() + " \u2022 " + entry.getRelativeDateString(now);
        } else {
            status = entry.getRelativeDateString(now);
        }
        vh.posted.setText(status);
        if (entry.hasLocation()) {
            vh.location.setText(entry.getLocationString());
            vh.location.setVisibility(View.VISIBLE);
        } else {
            vh.location.setVisibility(View.GONE);
        }
        
        ImageView top_shadow = (ImageView) view.findViewById(R.id.top_shadow);
        ImageView bottom_shadow = (ImageView) view.findViewById(R.id.bottom_shadow);
        View entryArea =  view.findViewById(R.id.comment_entry_area);
        // The expanded branch leaves the bottom shadow and input area as they are, since
        // getChildView manages those for child rows. The collapsed branch hides all three and uses
        // a white background.
        if (isExpanded) { 
            view.setBackgroundColor(openItemColor);
            top_shadow.setVisibility(View.VISIBLE);
        } else {
            view.setBackgroundColor(Color.WHITE);
            entryArea.setVisibility(View.GONE);
            top_shadow.setVisibility(View.GONE);
            bottom_shadow.setVisibility(View.GONE);
        }
        // Cleared when any liker is the current user, in either branch, and applied once after
        // both.
        boolean needToAddILike = true;
        if (isExpanded && entry.hasLikes()) {
            vh.likes.setVisibility(View.VISIBLE);
            TextView count = (TextView) vh.likes.findViewById(R.id.likes_count);
            
            if (entry.likes.length == 1) {
                count.setText("one person likes this");
            } else {
                count.setText(entry.likes.length + " people like this");
            }
            // The like photos are built only when the holder is empty. The collapsed branch and a
            // recycled row empty it, so each binding rebuilds the list once.
            if (vh.likesHolder.getChildCount() == 0) { // lazy evaluation
                for (Like l : entry.likes) {
                    if (l.user.equals(me)) {
                        // don't add the 'I like this' button
                        needToAddILike = false;
                    }
                    Context context = view.getContext();
                    LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    ImageView photo = (ImageView) mInflater.inflate(R.layout.photo, null);
                    // A fixed size in pixels, with no margins set.
                    ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(57, 57);
                    photo.setLayoutParams(margins);
                    vh.likesHolder.addView(photo);
                    imageDownloader.download(l.user.getPhotoURL(), photo);
                    photo.setTag(l.user);
                }
            } 
        } else {
            // Clearing here lets the next expansion rebuild the photos.
            vh.likes.setVisibility(View.GONE);
            vh.likesHolder.removeAllViews();
            // This branch only needs the flag, so it stops at the first match.
            if (entry.likes != null) {
                for (Like l : entry.likes) {
                    if (l.user.equals(me)) {
                        // don't add the 'I like this' button
                        needToAddILike = false;
                        break;
                    }
                }
            }
        }
        if (!needToAddILike) {
            vh.addLike.setVisibility(View.GONE);
        }
        // Signed-out users get no like button, comment input or summary, whatever the earlier
        // steps set.
        if (!DailyMileClient.getClient().isAuthenticated()) {
            vh.addLike.setVisibility(View.GONE);
            entryArea.setVisibility(View.GONE);
            vh.comments.setVisibility(View.GONE);
        }
        return view;
    }

    public boolean hasStableIds()
    {
        // Ids are positions, which shift whenever setEntries replaces the data.
        return false;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Comment rows cannot be selected.
        return false;
    }
}
