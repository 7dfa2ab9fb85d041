/*
 * Shows one user's profile header above a tab host of that user's entries, stats, monthly training
 * and friends, each tab a separate activity started from an Intent keyed by the username. The
 * header is filled first from the Intent's extras, then refreshed on every onStart by ProfileTask,
 * which loads the full user off the main thread and hands it back through a UserConsumer. The add
 * button opens an AddPopUp whose actions start AddNote, AddWorkout or a photo chooser; a captured
 * or picked image returns in onActivityResult and is passed on to AddPhoto.
 */
package com.mitaria.em;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.mitaria.em.widgets.ActionBar;
import com.mitaria.em.widgets.AddPopUp;
import com.mitaria.em.widgets.TypeSetter;
import com.example.android.imagedownloader.ImageDownloader;
import com.flurry.android.FlurryAgent;
import com.dallaro.electricMiles.DailyMileClient;
import com.dallaro.electricMiles.R;
import com.dallaro.electricMiles.data.User;

/** UI for tabling and showing entries, from a DailyMile users profile **/
public class ProfileActivity extends DailyMileTabActivity {
	private static final String TAG = "ElectricMiles.ProfileActivity";

	private static final boolean USE_WEB_VIEW = true;

	/**
	 * Starts as User.guest and is replaced by User.fromBundle when extras are present; its
	 * username drives every tab Intent and ProfileTask.
	 */
	private User user;
	ImageView profile_photo;
	TextView profile_name;
	TextView profile_goal;
	TextView profile_location;
	TextView profile_desc;

	// components
	TabHost host;
	ActionBar actionbar;
	TypeSetter ts;
	AddPopUp pu;
	Intent profileEntries;
	Intent friends;
	Intent mileage;
	Intent stats;
	String[] labels;
	AlertDialog.Builder builder;
	AlertDialog prompt;
	
	final DailyMileClient client = DailyMileClient.getClient();

	/**
	 * Static so it outlives a recreated activity while the camera is open; onCreate reads the
	 * saved instance state only when this is still null.
	 */
	static Uri fileUri;
	/**
	 * One downloader shared by every ProfileActivity instance.
	 */
	private static final ImageDownloader imageDownloader = new ImageDownloader();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (savedInstanceState != null && fileUri == null)
			fileUri = savedInstanceState.getParcelable("fileUri");
		setContentView(R.layout.profile);

		ts = new TypeSetter(this);
		host = getTabHost();
		labels = getResources().getStringArray(R.array.usertabs);
		// components
		profile_photo = (ImageView) findViewById(R.id.profile_photo);
		profile_name = (TextView) findViewById(R.id.profile_name);				
		profile_name.setTypeface(ts.myFont());
		profile_goal = (TextView) findViewById(R.id.profile_goal);
		profile_goal.setMovementMethod(new ScrollingMovementMethod());
		profile_location = (TextView) findViewById(R.id.profile_location);
		profile_desc = (TextView) findViewById(R.id.profile_desc);

		Bundle b = getIntent().getExtras();
		// if no user is passed in here, this activity shows the guest user
		user = User.guest;

		// fill in the profile
		if (b != null) {
			user = User.fromBundle(b);
			profile_name.setText(user.display_name);
			// Placeholder text until ProfileTask replaces it with the athlete type.
			profile_desc.setText("an athlete");
			profile_location.setText(user.location);
			profile_goal.setText(user.goal);
			imageDownloader.download(user.getPhotoURL(), profile_photo);

			Log.d(TAG, "Here's a user : " + user.toDebugString());
		}

		// TabHost
		profileEntries = new Intent(this, EntriesList.class);
		profileEntries.putExtra("USERNAME", user.username);
		profileEntries.putExtra("SHOW_PHOTO", false);

		friends = new Intent(this, FriendsList.class);
		friends.putExtra("USERNAME", user.username);

		stats = new Intent(this, DailyMileWebView.class);
		// Web view paths are relative to the username, e.g. a username of runner1 gives
		// runner1/stats here and runner1/training/month below.
		stats.putExtra("ADDR", user.username + "/stats");

		mileage = new Intent(this, DailyMileWebView.class);
		mileage.putExtra("ADDR", user.username + "/training/month");

		// Tab order follows this array, paired by index with the usertabs labels; the loop runs
		// over labels.length, so that array may hold at most four entries.
		Intent[] intents = {profileEntries, stats, mileage, friends};
		for (int i = 0; i < labels.length; i++)
			host.addTab(host.newTabSpec(labels[i]).setIndicator(buildIndicator(labels[i]))
					.setContent(intents[i]));

		// actionbar
		actionbar = (ActionBar) findViewById(R.id.actionbar);
		actionbar.toggleIcon(1);
		// The first two actions both finish this activity; the third opens the add popup.
		actionbar.setMenuActions(home, home, addEntry);

		builder = new AlertDialog.Builder(this);
		builder.setTitle("Share a photo").setItems(R.array.photoactions,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0: // take a photo
							FlurryAgent.logEvent("take new photo");
							Intent takePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera is told to write to this file, so onActivityResult can
							// fall back to fileUri when the result Intent carries no data Uri.
							fileUri = EntriesActivity.getOutputMediaFileUri();
							// A null Uri means no output file could be made, so the camera is not
							// started.
							if (fileUri == null) {
								Toast.makeText(ProfileActivity.this, "No space for a new photo :(", Toast.LENGTH_LONG).show();
								break;
							}
							takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
							startActivityForResult(takePhoto, EntriesActivity.TAKE_PHOTO);
							break;
						case 1: // pick a photo
							FlurryAgent.logEvent("pick photo");
							Intent intent = new Intent(Intent.ACTION_PICK,
									android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(intent, EntriesActivity.PICK_PHOTO);
							break;
						}
					}
				});
		prompt = builder.create();
		FlurryAgent.logEvent("view profile");
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		// pu is null if the activity was recreated while the camera or gallery was open
		if (pu != null)
			pu.dismiss();
		// reqCode is not checked: camera and picker both lead to AddPhoto, and only the source of
		// the Uri differs.
		if (RESULT_OK == resultCode) {
			// No data Uri means the camera result, whose image sits at fileUri; otherwise the Uri
			// is the image chosen in the picker.
			if (data == null || data.getData() == null) {
				Uri imageUri = fileUri;
				Intent mediaIntent = new Intent(ProfileActivity.this, AddPhoto.class);
				mediaIntent.putExtra("imageUri", imageUri);
				startActivity(mediaIntent);
			} else {
				Uri imageUri = data.getData();
				Intent mediaIntent = new Intent(ProfileActivity.this, AddPhoto.class);
				mediaIntent.putExtra("imageUri", imageUri);
				startActivity(mediaIntent);
			}

		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so fileUri can be restored if the process is killed while the camera is open.
		outState.putParcelable("fileUri", fileUri);
	}

	private View buildIndicator(String label) {
		// Inflated against the tab widget with attachToRoot false, because the tab host attaches
		// the indicator itself.
		TextView indicator = (TextView) getLayoutInflater().inflate(R.layout.tab_indicator,
				getTabWidget(), false);
		indicator.setText(label);
		indicator.setTypeface(ts.myFont());
		return indicator;
	}
	
	
	public void zoomProfile(View view){
		FlurryAgent.logEvent("zoom profile");
		
		Intent in = new Intent(ProfileActivity.this, ImageViewActivity.class);
		in.putExtra("URL", user.getOriginalPhotoURL());
		startActivity(in);
	}

	public View.OnClickListener addPhoto = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			prompt.show();
		}
	};

	// buttons
	public View.OnClickListener add = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// pu is set here because these listeners are reached only through the popup built in
			// openPopUp.
			pu.dismiss();
			Intent in = new Intent(ProfileActivity.this, AddWorkout.class);
			// keep it out of the back stack
			in.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(in);
		}

	};

	public View.OnClickListener addNote = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			pu.dismiss();
			Intent in = new Intent(ProfileActivity.this, AddNote.class);
			startActivity(in);
		}

	};

	public View.OnClickListener home = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			finish();
		}
	};

	public View.OnClickListener addEntry = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			openPopUp();
		}
	};

	private void openPopUp() {
		// A new popup is built on each tap, anchored to the add button, and replaces any earlier
		// one held in pu.
		pu = new AddPopUp(this, this.findViewById(R.id.add_btn));
		pu.assignActions(addNote, add, addPhoto);
	}

	@Override
	public void onStart() {
		super.onStart();
		// start flurry
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		// fetch the full profile
		ProfileTask task = new ProfileTask(new DailyMileClient.UserConsumer() {
			@Override
			public void setUser(User newUser) {
				profile_goal.setText(newUser.goal);
				profile_location.setText(newUser.location);
				profile_desc.setText(newUser.description);
			}
		});

		task.execute(user.username);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	class ProfileTask extends AsyncTask<String, User, User> {
		DailyMileClient.UserConsumer consumer;
		String description;

		ProfileTask(DailyMileClient.UserConsumer uc) {
			this.consumer = uc;
		}

		@Override
		protected User doInBackground(String... user) {
			User fullUser = client.getUser(user[0]);
			// The header description becomes the athlete type derived from the full user,
			// replacing the placeholder.
			fullUser.description = DailyMileClient.getClient().getAthleteType(fullUser);
			return fullUser;
		}

		@Override
		protected void onPostExecute(User user) {
			// onPostExecute runs on the UI thread, so the consumer may update views directly.
			consumer.setUser(user);
		}

	}

}
