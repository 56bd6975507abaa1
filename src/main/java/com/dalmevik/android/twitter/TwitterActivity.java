/*
 * Posts a photo to Twitter through TwitterDroid, using a URI passed in the launching Intent, then
 * closes itself. Each of the listener's done, cancel and failed callbacks, and the back key, sets
 * the activity result and goes through cancelActivity. cancelActivity releases the helper and
 * finishes with a fade transition.
 */
package com.dalmevik.android.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.R;
import com.twitter.android.TwitDroidListener;
import com.twitter.android.TwitterDroid;

public class TwitterActivity extends Activity {

	public static String SHARELOCALPHOTO = "ShareLocalPhoto";
	
	/**
	 * Created in onCreate and set back to null by cancelActivity, which releases it.
	 */
	private TwitterDroid mTwitter = null;
	private Uri uriSelectedPhoto = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The listener field is already assigned when this runs, because field initializers run
        // when the activity object is constructed.
        mTwitter = new TwitterDroid(this, listenerTwitDroid);
        
        Intent intent = getIntent();
        if (intent != null)
        {
        	uriSelectedPhoto = (Uri) intent.getExtras().get(SHARELOCALPHOTO);
        }
        
        // Posted once per activity, so a stop and restart does not open the dialog again. It posts
        // the URI read above, which is null when the extra is absent.
        mTwitter.twitpic(uriSelectedPhoto);
    }
	
	@Override
	public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED, null);
		cancelActivity();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
    /**
     * Only onDone reports RESULT_OK. Both onCancel and onFailed report RESULT_CANCELED, and
     * onFailed also shows a toast.
     */
    private TwitDroidListener listenerTwitDroid = new TwitDroidListener() {
		
		@Override
		public void onDone() {
			Toast.makeText(getApplicationContext(), "Twit pic posted.", Toast.LENGTH_LONG).show();
	        setResult(Activity.RESULT_OK, null);
			cancelActivity();
		}
		
		@Override
		public void onCancel() {
            setResult(Activity.RESULT_CANCELED, null);
			cancelActivity();
		}

		@Override
		public void onFailed() {
			Toast.makeText(getApplicationContext(), "Failed to post Twit pic.", Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_CANCELED, null);
			cancelActivity();
		}
	};
	
	private void cancelActivity()
	{
		// The null check makes release run once, even if the back key and a listener callback both
		// lead here.
		if(mTwitter != null) {
			mTwitter.release();
			mTwitter = null;
		}
		finish();
		// Called right after finish so the closing animation is the fade pair, not the default
		// transition.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
}
