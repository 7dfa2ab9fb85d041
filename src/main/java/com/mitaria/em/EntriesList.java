package com.mitaria.em;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dallaro.electricMiles.DailyMileClient;
import com.dallaro.electricMiles.R;
import com.dallaro.electricMiles.data.Entry;
import com.dallaro.electricMiles.data.Feed;
import com.dallaro.electricMiles.data.Media;
import com.dallaro.electricMiles.data.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

 public class EntriesList extends ExpandableListActivity implements DailyMileClient.FeedConsumer {
	private static final String TAG = "ElectricMiles.EntriesList"; 
	static final boolean DEBUG = false;
	static final boolean REFRESH = true;//don't skip getting updated data
	private static final boolean USE_WEB_VIEW = true;
	
	//use one adapter to translate view/map to data
	private FeedAdapter feedAdapter;
	
	//	these are properties that let parent activity know what to show 
	//	and which Entry to scroll to
	//  FEED can be used for each type of feed (private, public, everyone etc)
	//	this should return relevant feed based on type selected
	public static final String FEED = "FEED";
	public static final String FILE = "FILE";//DEBUG debug data from assets
	//	any activity can request posts by user with this field. 
	public static final String USERNAME = "USERNAME";
	public static final String SHOW_PHOTO = "SHOW_PHOTO";
	
	String feedType, username;	
	boolean warn=true;
	int lastGroup;
	
	//keep reference to single list view
	private ExpandableListView expandableListView;  
	
	
	public EntriesList(){
		// Starting at -1 means the first expand never collapses a real group, including group 0.
		lastGroup = -1;//don't accidently collapse the one open 0 one
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//with our own ActionBar there's no reason for system title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.entry_listview);
		feedAdapter = new FeedAdapter(this);
		setListAdapter( feedAdapter );
				
		expandableListView = getExpandableListView();
		
		expandableListView.setTextFilterEnabled(true);
		expandableListView.setCacheColorHint(getResources().getColor(R.color.app_bkg));
		expandableListView.setSmoothScrollbarEnabled(false);
		expandableListView.setGroupIndicator(null); 
		expandableListView.setChildDivider(getResources().getDrawable(R.drawable.sub_divider)); 
		expandableListView.setVerticalFadingEdgeEnabled(false);
		
		//read the address and type of feed
		feedType = getIntent().getStringExtra(FEED);
		username = getIntent().getStringExtra(USERNAME);
		boolean showPhoto = getIntent().getBooleanExtra(SHOW_PHOTO, true );
		feedAdapter.setShowPhoto( showPhoto );
		
	}
	
	/**
	 * Requests the user's entries or the feed type, replaces adapter data
	 */
	public void refresh(){
		DailyMileClient client = DailyMileClient.getClient();
		// A username takes priority over a feed type; with neither extra set, refresh does
		// nothing.
		if( username!=null ){
			client.requestEntriesForUsername(username, this);
		}else if( feedType!=null ){
			//TODO maybe pass URL? what is feedType used for any way?
			FlurryAgent.logEvent("refresh "+feedType);
			client.requestFeedType(feedType, this);
		}
	}
	
	//once request for data is sent, onResume calls refresh()
	@Override protected void onResume() {
		super.onResume();
		// No request is made while offline, and the adapter keeps whatever entries it already has.
		if( DailyMileClient.isOnline() ){
			refresh();
		}
	}
	
	/**
	 * Simple internal test to read data from assets instead of url
	 */
	public void setData( String feedFile ){
		Gson gson = new GsonBuilder().create();
		AssetManager assetManager = getAssets();
		InputStream in;
		Reader reader = null;
		
		// If opening the asset fails, the feed is left as it is.
		try {
			in = assetManager.open(feedFile);
			reader = new InputStreamReader(in);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		Feed feed = null;
		// Reads the whole feed in one pass, then closes the asset.
		try {
			feed = gson.fromJson(reader, Feed.class );
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setFeed( feed );
	}
	/**
	 * Receives the requested feed and replaces the adapter's entries
	 * @param feed
	 */
	@Override public void setFeed( Feed feed ) {
		// feed must not be null, because getEntries is called before any check.
		Entry[] entries = feed.getEntries();
		if( entries!=null ){
			feedAdapter.setEntries(entries);
			//redraw all
			feedAdapter.notifyDataSetChanged();
		}else{
			Log.e(TAG, "null entries!");
		}
		
		// The location warning is shown at most once per activity, and only for the nearby feed
		// when the client reports no location.
		if( warn && null!=feedType && feedType.equals("NEARBY_FEED") ){
			if( DailyMileClient.isLost() ){
				Toast.makeText(this, "Unable to locate you. So hello, Chicago!", Toast.LENGTH_LONG).show();
				warn = false;
			}
		}
		return;
	}

	@Override public void onGroupExpand(int groupPosition) {
		super.onGroupExpand(groupPosition);
		Log.d(TAG,"onGroupExpand "+groupPosition);
		
		// Keeps a single group open: expanding a new group collapses the one that was open before.
		if( lastGroup!=groupPosition ){
			expandableListView.collapseGroup(lastGroup);
			Log.d(TAG, "onGroupExpand collapseGroup "+lastGroup);
		}
		lastGroup = groupPosition;
	}
	
	@Override public void onGroupCollapse(int groupPosition) {
		Log.d(TAG, "onGroupCollapse"+groupPosition);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		Log.d(TAG, "onChildClick"+groupPosition);
		
		return false;
	}
	/** event from row view dynamic or static **/
	public void entryClicked(View target){
		// The row's tag must be a FeedAdapter.ViewHolder, or the cast throws.
		Object obj = target.getTag();
		FeedAdapter.ViewHolder holder = (FeedAdapter.ViewHolder)obj;
		int pos = holder.position;
		Log.d(TAG, "entryClicked : "+pos );
		//collapse open one
		if( lastGroup==pos && expandableListView.isGroupExpanded(pos) ){
			expandableListView.collapseGroup(lastGroup);
			Log.d(TAG, "collapseGroup"+lastGroup);
		}else{
			expandableListView.collapseGroup(lastGroup);
			expandableListView.expandGroup(pos);
			Log.d(TAG,"expandGroup "+pos+", collapseGroup "+lastGroup);
		}
		lastGroup =pos;
		return;
	}
	
	public void showUserProfile(View target) {
		Intent showProfileActivity = new Intent(EntriesList.this, ProfileActivity.class );
		showProfileActivity.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION );
		User user = (User)target.getTag();
		if( user!=null ){
			Bundle bundle =  user.asBundle();
			showProfileActivity.putExtras(bundle);
		}
		startActivity(showProfileActivity);
	}
	public void postComment( View target ){
		//let's get rid of keyboard at the very least so they can see UI change
		InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE );
		// The keyboard is hidden before posting so the change after the post is visible.
		imm.hideSoftInputFromWindow( target.getWindowToken(), 0);
		//send comment over to api
		Entry entry = (Entry)target.getTag();
		if( null!=entry ){
			ViewGroup parent = (ViewGroup)target.getParent();
			EditText commentText = (EditText)parent.findViewById(R.id.my_comment);
			String comment = commentText.getText().toString();
			boolean success = DailyMileClient.getClient().postComment(entry, comment);
			Toast t;
			if( success ){
				FlurryAgent.logEvent("comment ok");
				t = Toast.makeText(EntriesList.this, "Commented!", Toast.LENGTH_SHORT);
				feedAdapter.notifyDataSetChanged();
			}else{
				FlurryAgent.logEvent("comment FAIL");
				t = Toast.makeText(EntriesList.this, "Sorry :(", Toast.LENGTH_SHORT);
			}
			t.show();
		} 
		return;
	}
	public void likeEntry( View target ){
		Entry entry = (Entry)target.getTag();
		if( null!=entry ){
			boolean success = DailyMileClient.getClient().postLike(entry);
			Toast t;
			if( success ){
				FlurryAgent.logEvent("like ok");
				t = Toast.makeText(EntriesList.this, "Liked!", Toast.LENGTH_SHORT);
				feedAdapter.notifyDataSetChanged();
				// Walks exactly four levels up from the like button to find the row that holds
				// likesHolder, so the row layout must keep that nesting. likesList is not checked
				// for null before it is used.
				ViewGroup parent = (ViewGroup)target.getParent().getParent().getParent().getParent();
				if( null!=parent ){
					View likesList = parent.findViewById(R.id.likesHolder);
					likesList.invalidate();
				}
			}else{
				FlurryAgent.logEvent("like FAIL");
				t = Toast.makeText(EntriesList.this, "Sorry :(", Toast.LENGTH_SHORT);
			}
			t.show();
		}
		return;
	}
	//displays image, including earth map img view in full screen in ImageViewActivity
	//put in here bc it needs reference to media
	//TODO - map is still on touch motion event so it may be better to use FB app or implement Google+
	public void zoomMedia(View target){
		Object tag = target.getTag();
		if( null==tag ){
			return;
		}
		// Only Media tags open the viewer; any other tag type is ignored.
		if( !(tag instanceof Media) ){
			//then it may be EarthMap object instead for map touch events?
			return;
		}
		FlurryAgent.logEvent("zoom media");
		Media media = (Media)target.getTag();
		String mediaURL = media.content.url;
		Intent showWebView = new Intent(this, ImageViewActivity.class );
		showWebView.putExtra("URL", mediaURL );
		startActivity( showWebView );
	}
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	@Override 
	public void finish() {
		//reset transition from bottom tab 
		super.finish();
        // Passing 0, 0 removes the exit animation so leaving a tab has no slide.
        overridePendingTransition(0, 0);
	}
}
