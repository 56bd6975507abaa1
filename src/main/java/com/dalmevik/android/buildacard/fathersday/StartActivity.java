package com.dalmevik.android.buildacard.fathersday;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.dalmevik.framework.android.facebook.FacebookAlbumPickerActivity;
import com.dalmevik.framework.android.http.cache.HttpCacheManager;
import com.dalmevik.framework.android.util.Utility;

/**
 * Entry activity. It shows a splash, then GetStartedActivity (request 8), then the photo source
 * menu, and passes the chosen photo to ComposeCardActivity (request 4). Request codes: 1 album, 2
 * camera, 3 Facebook, 4 compose, 8 get started.
 */
public class StartActivity extends Activity implements Facebook.DialogListener
{
    private static final String TAG = "StartActivity";

    private ImageView btnSourceCamera = null;
    private ImageView btnSourceFacebook = null;
    private ImageView btnSourceAlbum = null;
    private int activeRequest;

    private Uri uriSelectedPhoto = null;
    private LinearLayout panelSplash = null;
    private Facebook facebook;

    private GoogleAnalyticsTracker googleAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        HttpCacheManager.initialize(this);

        // initialize the facebook framework
        facebook = new Facebook();
        SessionStore.restore(facebook, getApplicationContext());

        // initialize the google analytics tracker
        String keyGoogle = getResources().getString(R.string.google_analytics_key);
        googleAnalytics = GoogleAnalyticsTracker.getInstance();
        if (googleAnalytics != null)
        {
            googleAnalytics.start(keyGoogle, 20, this);
            googleAnalytics.trackPageView("/startScreen");
        }
        else
        {
            Log.d("GoogleAnalytics", "failed to initialize");
        }

        // show the splash screen
        setContentView(R.layout.splash);
        this.panelSplash = (LinearLayout) this.findViewById(R.id.panelSplash);

        // start up the timer that'll release the splash screen after half a second
        new CountDownTimer(500, 100)
        {
            public void onTick(long millisUntilFinished)
            {
            }

            public void onFinish()
            {
                // release the background image from the splash screen
                Utility.releaseImages(StartActivity.this.panelSplash, true);

                // show the get started screen
                StartActivity.this.showGetStarted();
            }
        }.start();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onBackPressed()
    {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        // Only a cancelled get-started screen exits the app. Cancels from camera, album, Facebook
        // or compose leave the source menu in place.
        if (resultCode == RESULT_CANCELED)
        {
            if (requestCode == Constants.GET_STARTED)
            {
                onBackPressed();
            }
            else if (requestCode == Constants.PHOTO_SOURCE_CAMERA)
            {
                // the camera row made in startPhotoSrcCamera never got a picture
                this.getContentResolver().delete(getActivePhoto(), null, null);
            }
        }
        else
        {
            Uri photoSrc;
            switch (requestCode)
            {
            case Constants.GET_STARTED:
                // show the menu screen
                loadPhotoSourceMenus();
                break;
            case Constants.PHOTO_SOURCE_CAMERA:
                // check to see if a new photo was captured
                Uri photoUri = getActivePhoto();
                this.onNewPhotoFromCamera(photoUri);
                break;
            case Constants.PHOTO_SOURCE_ALBUM:
                // check to see if a new photo was selected from the photo album
                photoSrc = (data != null) ? data.getData() : null;
                this.onNewPhotoFromAlbum(photoSrc);
                break;
            case Constants.PHOTO_SOURCE_FACEBOOK:
                // The Facebook picker uses its own result codes for login and logout; anything
                // else non-cancelled is a pick.
                if (resultCode == FacebookAlbumPickerActivity.RESULT_LOGIN_REQUIRED)
                {
                    // get a valid facebook token and relaunch the photo selector
                    this.showLoginDialog();
                }
                else if (resultCode == FacebookAlbumPickerActivity.RESULT_LOGOUT)
                {
                    // log out of facebook
                    logout();

                    // report back to the user that we have logged out
                    Toast.makeText(this, R.string.fb_toast_logout, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    //  check to see if a new photo was selected from the facebook user's account
                    photoSrc = (data != null) ? data.getData() : null;
                    this.onNewPhotoFromFacebook(photoSrc);
                }
                break;
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // shutdown the google analytics tracker
        if (googleAnalytics != null)
        {
            googleAnalytics.stop();
        }

        super.onDestroy();
        // This ends the whole process, including any other activities and static state such as the
        // analytics tracker singleton.
        System.exit(0);
    }

    protected void onNewPhotoFromCamera(Uri photoSrc)
    {
        // set the active request value
        this.activeRequest = Constants.PHOTO_SOURCE_CAMERA;
        this.setActivePhoto(photoSrc);
    }

    protected void onNewPhotoFromAlbum(Uri photoSrc)
    {
        // set the active request value
        this.activeRequest = Constants.PHOTO_SOURCE_ALBUM;
        this.setActivePhoto(photoSrc);
    }

    protected void onNewPhotoFromFacebook(Uri photoSrc)
    {
        // set the active request value
        this.activeRequest = Constants.PHOTO_SOURCE_FACEBOOK;
        this.setActivePhoto(photoSrc);
    }

    private void showGetStarted()
    {
        // create an intent for the get started screen
        Intent intent = new Intent(this.getBaseContext(), GetStartedActivity.class);
        startActivity(Constants.GET_STARTED, intent);
    }

    private void loadPhotoSourceMenus()
    {
        // load the intial menu controls and set their event handlers
        setContentView(R.layout.main);

        this.btnSourceCamera = (ImageView) findViewById(R.id.btnSourceCamera);
        this.btnSourceCamera.setOnClickListener(CameraButtonListener);

        this.btnSourceFacebook = (ImageView) findViewById(R.id.btnSourceFacebook);
        this.btnSourceFacebook.setOnClickListener(FacebookButtonListener);

        this.btnSourceAlbum = (ImageView) findViewById(R.id.btnSourceAlbum);
        this.btnSourceAlbum.setOnClickListener(AlbumButtonListener);
    }

    private View.OnClickListener CameraButtonListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            startPhotoSrcCamera();
        }
    };

    private View.OnClickListener FacebookButtonListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            showFacebookPhotoSelector();
        }
    };

    private View.OnClickListener AlbumButtonListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            startPhotoSrcAlbum();
        }
    };

    private void startPhotoSrcCamera()
    {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // create a new content value for the camera package
        ContentValues values = new ContentValues();
        // This row in the external media collection becomes the camera's output file.
        values.put(MediaStore.Images.Media.TITLE, Constants.PHOTO_SOURCE_FILENAME);
        values.put(MediaStore.Images.Media.DESCRIPTION, "Build a Card image capture by camera");

        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            // create a photo destination to be used by the camera
            this.uriSelectedPhoto = this.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, this.uriSelectedPhoto);
            startActivity(Constants.PHOTO_SOURCE_CAMERA, cameraIntent);
        }
        else
        {
            Utility.showDialog(this, "Error", "No memory card found.");
        }
    }

    private void startPhotoSrcAlbum()
    {
        Intent albumIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        this.startActivity(Constants.PHOTO_SOURCE_ALBUM, albumIntent);
    }

    /**
     * Records the request code before launching, so activeRequest tracks the last screen started
     * through this helper.
     */
    private void startActivity(int requestCode, Intent intent)
    {
        this.activeRequest = requestCode;
        this.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * A null photo is ignored and nothing is launched.
     */
    public void setActivePhoto(Uri photoSrc)
    {
        if (photoSrc != null)
        {
            this.uriSelectedPhoto = photoSrc;

            // load the compose card image activity
            Intent intentComposeCard = new Intent(this.getBaseContext(),
                    ComposeCardActivity.class);
            // photo_src must be read before startActivity below sets activeRequest to COMPOSE_NEWCARD.
            intentComposeCard.putExtra(Constants.ARG_PHOTO_SRC, this.activeRequest);
            intentComposeCard.putExtra(Constants.ARG_PHOTO_SRC_URI, this.getActivePhoto());
            this.startActivity(Constants.COMPOSE_NEWCARD, intentComposeCard);
        }
    }

    public Uri getActivePhoto()
    {
        return this.uriSelectedPhoto;
    }

    // check for an internet connection and report if the connection is not
    // available
    public final boolean isInternetOn()
    {
        boolean bConnected = true;

        // get Connectivity Manager object to check connection
        ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // check for connection state
        if (!(getNetworkState(connec, ConnectivityManager.TYPE_MOBILE) == NetworkInfo.State.CONNECTED)
                && !(getNetworkState(connec, ConnectivityManager.TYPE_MOBILE) == NetworkInfo.State.CONNECTING)
                && !(getNetworkState(connec, ConnectivityManager.TYPE_WIFI) == NetworkInfo.State.CONNECTING)
                && !(getNetworkState(connec, ConnectivityManager.TYPE_WIFI) == NetworkInfo.State.CONNECTED))
        {
            // set the return value to false
            bConnected = false;

            // check for a disconnected state
            if ((getNetworkState(connec, ConnectivityManager.TYPE_MOBILE) == NetworkInfo.State.DISCONNECTED)
                    || (getNetworkState(connec, ConnectivityManager.TYPE_WIFI) == NetworkInfo.State.DISCONNECTED))
            {
                // show a message to the user that there is a network error
                Toast.makeText(this, "No Network Connection.", Toast.LENGTH_SHORT).show();
            }
        }

        return bConnected;
    }

    // A device without that network, such as a wifi-only tablet, has no info for its type.
    static NetworkInfo.State getNetworkState(ConnectivityManager connec, int type)
    {
        NetworkInfo info = connec.getNetworkInfo(type);
        return (info == null) ? NetworkInfo.State.UNKNOWN : info.getState();
    }

    private void showFacebookPhotoSelector()
    {
        if (isInternetOn())
        {
            googleAnalytics.trackPageView("/facebookPhotos");

            // load the facebook selection activity and set the request type
            Intent intent = new Intent(this.getBaseContext(), FacebookAlbumPickerActivity.class);
            // Launched directly rather than through the startActivity helper, so activeRequest is
            // left unchanged here.
            startActivityForResult(intent, Constants.PHOTO_SOURCE_FACEBOOK);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    private void showLoginDialog()
    {
        this.facebook.authorize(this, ApplicationConstants.FACEBOOK_APP_ID,
                ApplicationConstants.FACEBOOK_PERMISSIONS, this);
    }

    private void logout()
    {
        try
        {
            // Failures are only logged, so the logout toast is shown either way.
            this.facebook.logout(this);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error logging out of Facebook", e);
        }
    }

    /**
     * A successful login saves the token and reopens the picker; a picker that reports login
     * required again repeats this cycle.
     */
    @Override
    public void onComplete(Bundle values)
    {
        // save the latest facebook token
        SessionStore.save(this.facebook, this.getApplicationContext());

        // retry showing the photo selector
        this.showFacebookPhotoSelector();
    }

    @Override
    public void onCancel()
    {
        // do nothing
    }

    @Override
    public void onFacebookError(FacebookError e)
    {
        Log.e(TAG, e.getMessage());
        e.printStackTrace();
        Resources res = this.getResources();
        Utility.showDialog(this, res.getString(R.string.error_facebook_title),
                res.getString(R.string.error_facebook_text));
    }

    @Override
    public void onError(DialogError e)
    {
        Log.e(TAG, e.getMessage());
        e.printStackTrace();
        Resources res = this.getResources();
        Utility.showDialog(this, res.getString(R.string.error_facebook_title),
                res.getString(R.string.error_facebook_text));
    }
}
