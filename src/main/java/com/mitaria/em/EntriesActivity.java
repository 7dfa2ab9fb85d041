package com.mitaria.em;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.mitaria.em.widgets.ActionBar;
import com.mitaria.em.widgets.AddPopUp;
import com.mitaria.em.widgets.TypeSetter;
import com.flurry.android.FlurryAgent;
import com.dallaro.electricMiles.DailyMileClient;
import com.dallaro.electricMiles.R;
import com.dallaro.electricMiles.data.User;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EntriesActivity extends DailyMileTabActivity 
	implements TabHost.OnTabChangeListener {
	private static final boolean DEBUG = false;	
	public static final String TAG = "ElectricMiles.EntriesActivity";
	private static final int MENU_CREDITS = 0;
	private static final int MENU_LEGAL = 1;
	private static final int MENU_FEEDBACK = 2;
	private static final int MENU_BUGS = 3;
	public static final int TAKE_PHOTO = 1222;
	public static final int PICK_PHOTO = 1224;
	/**
	 * Static so the path chosen before the camera starts is still there when onActivityResult
	 * runs; it is overwritten on every new camera request, and kept in the saved instance state
	 * in case the process is killed while the camera is open.
	 */
	static Uri fileUri; //location for camera to store photo taken
	
	TabHost host;
	Intent youAndFriends, nearby, popular, everyone;
	TypeSetter ts;
	String[] labels;
	ActionBar actionbar;
	AlertDialog.Builder builder;
	//When user clicks on "+" in action bar this popup appears. 
	AddPopUp pu;
	//this is action sheet for attaching the photo taken or chosen
	AlertDialog prompt;
	public View.OnClickListener addPhoto = new View.OnClickListener() {
		@Override public void onClick(View v) {
			prompt.show();
		}
	};
    public View.OnClickListener add = new View.OnClickListener() {
		@Override
		public void onClick(View target) {
			pu.dismiss();
			Intent addWorkout = new Intent(EntriesActivity.this, AddWorkout.class );
			// NO_HISTORY keeps AddWorkout off the back stack once the user leaves it.
			addWorkout.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NO_ANIMATION);
			EntriesActivity.this.startActivity(addWorkout);
			return;
		}
	};
    
    public View.OnClickListener addNote = new View.OnClickListener() {
		@Override
		public void onClick(View target) {
			pu.dismiss();
			EntriesActivity.this.startActivity(new Intent(EntriesActivity.this, AddNote.class));
		}
	};
	public View.OnClickListener addEntry = new View.OnClickListener() {
		@Override
		public void onClick(View target) {
			openPopUp();
		}
	};
	public View.OnClickListener viewProfile = new View.OnClickListener() {
		@Override
		public void onClick(View target) {
			Intent showProfileActivity = new Intent(EntriesActivity.this, ProfileActivity.class );
			showProfileActivity.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION );
			User user = DailyMileClient.getClient().getCurrentUser();
			if( user!=null ){
				Bundle bundle = user.asBundle();
				showProfileActivity.putExtras(bundle);
			}
			EntriesActivity.this.startActivity(showProfileActivity);
			return;
		}
	};
    
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//with our own ActionBar there's no reason for system title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if( null!=savedInstanceState && null==fileUri ){
			fileUri = savedInstanceState.getParcelable("fileUri");
		}
		
		setContentView(R.layout.feed);
		
		DailyMileClient.disableStrictMode();
		
		int[] icns = {R.drawable.ic_you_friends, 
				R.drawable.ic_nearby, 
				R.drawable.ic_popular, 
				R.drawable.ic_everyone};
		ts = new TypeSetter(this);

		host = getTabHost();
		host.setOnTabChangedListener(this);
        
		// Tab ids are the label strings themselves, so the labels must be unique.
		labels = getResources().getStringArray(R.array.filters);
		
		youAndFriends = new Intent(this, EntriesList.class );
		youAndFriends.putExtra("FEED", "PRIVATE_FEED");
		nearby = new Intent(this, EntriesList.class );
		nearby.putExtra("FEED", "NEARBY_FEED");
		popular = new Intent(this, EntriesList.class );
		popular.putExtra("FEED", "POPULAR_FEED");
		everyone = new Intent(this, EntriesList.class );
		everyone.putExtra("FEED", "EVERYONE_FEED");
		// END SETUP of 4 tabs for FEEDS
	
		Intent[] intents = {youAndFriends, nearby, popular, everyone};
		// The loop runs over the labels resource, so R.array.filters must have at most four items;
		// any more indexes past icns and intents.
		for( int i=0; i<labels.length; i++){
			host.addTab(host.newTabSpec( labels[i] )
				.setIndicator( buildIndicator(labels[i], icns[i]) )
				.setContent(intents[i]));
		}
		
		actionbar = (ActionBar) findViewById(R.id.actionbar);
		// No action for the first slot; the profile and add actions fill the other two.
		actionbar.setMenuActions(null, viewProfile, addEntry);
		
		
		builder = new AlertDialog.Builder(this);
	    builder.setTitle("Share a photo")
	    	.setItems(R.array.photoactions, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	               // The 'which' argument contains the index position
	               switch( which ){
	               case 0:
	            		FlurryAgent.logEvent("take new photo");
	            	   	Intent takePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	   					
	            	   	//choose file path for photo
	            	   	fileUri = getOutputMediaFileUri();
	            	   	if( null==fileUri ){
	            	   		Toast.makeText(EntriesActivity.this, "No space for a new photo :(", Toast.LENGTH_LONG).show();
	            	   		break;
	            	   	}
	            	   	takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);//save photo to file
	   					//start result that actually returns the data in onActivityResult()
	   		            EntriesActivity.this.startActivityForResult(takePhoto, TAKE_PHOTO);
	            	   break;
	                   case 1:
	                	   	FlurryAgent.logEvent("pick photo");
	                	    Intent choosePhoto = new Intent(Intent.ACTION_PICK, 
	                	    		android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  //get something from external source and return it
	                	    EntriesActivity.this.startActivityForResult(choosePhoto, PICK_PHOTO); 
	                   break;
	                   default:
	                  
	               }
	           }
		});
	    prompt = builder.create();
	    
	    //check for self-updates
	    if( !android.os.Build.FINGERPRINT.contains("test-keys") ){
	    	DailyMileClient.getClient().requestUpdate(new DailyMileClient.UpdateConsumer(){
				@Override public void updateAvailable(boolean done) {
					// The storage checks run only when the client reports done; otherwise nothing
					// is shown.
					if( done ){
						String state = Environment.getExternalStorageState();
						boolean mExternalStorageAvailable = false;
						boolean mExternalStorageWriteable = false;
						// Only MEDIA_MOUNTED allows writing; read-only mounts get their own
						// message, and every other state counts as neither readable nor writable.
						if( Environment.MEDIA_MOUNTED.equals(state)) {
							// We can read and write the media
							mExternalStorageAvailable = mExternalStorageWriteable = true;
						}else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
							// We can only read the media
							mExternalStorageAvailable = true;
							mExternalStorageWriteable = false;
						} else {
							// Something else is wrong. It may be one of many other states, but all we need
							//  to know is we can neither read nor write
							mExternalStorageAvailable = mExternalStorageWriteable = false;
						}
						
						if( !mExternalStorageAvailable ){
							Toast.makeText(EntriesActivity.this, "No download space available for update!", Toast.LENGTH_LONG).show();
						}else if( !mExternalStorageWriteable ){
							Toast.makeText(EntriesActivity.this, "Can't update, download directory is locked?", Toast.LENGTH_LONG).show();
						}else{
							FlurryAgent.logEvent("beta update notice");
							
							AlertDialog.Builder builder = new AlertDialog.Builder(EntriesActivity.this);
							builder.setMessage("A new version is available!\nInstall now?")
							.setCancelable(false)
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Intent intent = new Intent(EntriesActivity.this, Update.class );
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									EntriesActivity.this.startActivity(intent);
									// Finishing here lets the Update activity replace this screen,
									// with CLEAR_TOP dropping anything above it.
									EntriesActivity.this.finish();
								}
							})
							.setNegativeButton("Nope", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									
									//don't bother me again
									SharedPreferences.Editor editor = DailyMileClient.getClient().getPreferences().edit();
									// Stores the marker under last_update so a declined update is
									// recorded in the shared preferences.
									editor.putString("last_update", "SKIPPED");
									editor.commit();
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						}
					}
				}
	    	});
	    }
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		// pu is set only in openPopUp, so it is null if this instance never opened the popup, as
		// after the activity was recreated while the camera or gallery was open.
		if( null!=pu ) pu.dismiss();
		
		if( RESULT_OK == resultCode ){
			Uri imageUri;
			// A camera given EXTRA_OUTPUT writes to fileUri and may return no intent, or one
			// without data; a picker returns the chosen image in the intent data.
			if( null==imageReturnedIntent || null==imageReturnedIntent.getData() ){
				//no intent returned: took a new photo into fileUri
				imageUri = fileUri;
				Intent addPhotoIntent = new Intent(EntriesActivity.this, AddPhoto.class );
				addPhotoIntent.putExtra("imageUri", imageUri);
				EntriesActivity.this.startActivity(addPhotoIntent);
			}else{
				imageUri = imageReturnedIntent.getData();
				Intent addPhotoIntent = new Intent(EntriesActivity.this, AddPhoto.class );
				addPhotoIntent.putExtra("imageUri", imageUri);
				EntriesActivity.this.startActivity(addPhotoIntent);
			}
		}
	}
	/** Create a file Uri for saving an image or video, or null if there is no place for it */
	public static Uri getOutputMediaFileUri(){
	      File mediaFile = getOutputMediaFile();
	      return null==mediaFile ? null : Uri.fromFile(mediaFile);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("fileUri", fileUri);
	}
	
	private static File getOutputMediaFile(){
	    // To be safe, you should check that the SDCard is mounted
	    // using Environment.getExternalStorageState() before doing this.

	    File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "ElectricMiles");
	    // This location works best if you want the created images to be shared
	    // between applications and persist after your app has been uninstalled.

	    // Create the storage directory if it does not exist
	    if (! mediaStorageDir.exists()){
	        if (! mediaStorageDir.mkdirs()){
	            Log.w(TAG, "failed to create directory");
	            return null;
	        }
	    }

	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    File mediaFile = new File(mediaStorageDir.getPath() + File.separator +
	        "IMG_"+ timeStamp + ".jpg");
	
	    return mediaFile;
	}
	
	/**
	 * Inflates against the tab widget for layout params without attaching, since TabHost adds the
	 * view itself; the icon is drawn above the text.
	 */
	private View buildIndicator(String label, int icnRes) {
	    TextView indicator = (TextView) getLayoutInflater().inflate(
	        R.layout.filter_indicator,
	        getTabWidget(),
	        false);
	    indicator.setCompoundDrawablesWithIntrinsicBounds(0, icnRes, 0, 0);
	    indicator.setText(label);
	    indicator.setTypeface(ts.myFont());
	    
	    return indicator;
	  }
	
	/**
	 * A new popup is built on every tap, so pu always refers to the most recent one, and the
	 * listeners above dismiss that instance.
	 */
	private void openPopUp(){
		//inflate popup view and pass it in with the onclick listeners
        pu = new AddPopUp(this, findViewById(R.id.add_btn));
        pu.assignActions(addNote, add, addPhoto);
	}
	@Override
	public void onTabChanged(String tabId) {
		int tab = host.getCurrentTab();
		Log.d(TAG,"onTabChanged"+tab);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Every start opens an analytics session that onStop ends, so the two calls stay paired.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
