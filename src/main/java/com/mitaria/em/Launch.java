/*
 * Starts the app: on creation it binds to DailymileService and immediately opens the Login screen
 * without an animation, keeping the binding until this activity is destroyed. The
 * ServiceConnection callbacks store or clear boundService and show a toast, and each start/stop
 * pair opens and closes an analytics session.
 */
package com.mitaria.em;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.flurry.android.FlurryAgent;
import com.dallaro.electricMiles.R;
import com.dallaro.electricMiles.service.DailymileService;

public class Launch extends Activity{
	//views
    ViewAnimator va;
    Button posBtn;
    Button negBtn;
    Button regBtn;
    Button signinBtn;
    
    // get instance of DailymileService
    // set the boolean to connected when the service starts
    private boolean isBound;
    protected DailymileService boundService;
	/**
	 * Receives the local binder once bindService connects; boundService stays null until then and
	 * is set back to null if the service connection is lost.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			boundService = ((DailymileService.LocalBinder) service)
					.getService();
			Toast.makeText(Launch.this, R.string.dailymile_service_connected,
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			boundService = null;
			Toast.makeText(Launch.this,
					R.string.dailymile_service_disconnected,
					Toast.LENGTH_SHORT).show();
		}
	};

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bind to service
        if(!isBound){
        	doBindService();
        }
        // Login is started right away, without waiting for the service connection, so boundService
        // may still be null at this point.
        Intent in = new Intent(Launch.this,Login.class);
        in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(in);
    }
    
    //lifecycle methods for binding/unbinding from our service
	void doBindService() {
		// Establish a connection with the service.
		bindService(new Intent(this, DailymileService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		// isBound is set as soon as the bind is requested, so doUnbindService calls unbindService
		// at most once per bind.
		isBound = true;
	}

	void doUnbindService() {
		if (isBound) {
			// Detach our existing connection.
			unbindService(mConnection);
			isBound = false;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		doUnbindService();
	}
	
	@Override
    public void onStart(){
        super.onStart();
        //start flurry
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
        
    }
    
    @Override
    public void onStop(){
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
	
	@Override 
	public void finish() { 
	       super.finish(); 
	       // Passing 0, 0 removes the exit transition so the hand-off to the next screen looks
	       // instant.
	       overridePendingTransition(0, 0); 
	}
}
