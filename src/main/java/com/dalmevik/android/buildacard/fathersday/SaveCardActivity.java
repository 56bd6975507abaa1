/*
 * Offers four ways to share a card image that an earlier screen composed and stored in the app's
 * private files: an email chooser, a Facebook upload, a Twitter screen, and saving into the
 * device's image collection. The card is decoded from that file once, cached in bmpTmpCard, and
 * recycled on destroy. Email and local save use the cached bitmap, while Facebook and Twitter use
 * the file name. A local save inserts the image into MediaStore, looks up its file path, queues it
 * in filesToScan and opens a MediaScannerConnection whose callbacks scan the queue and then clear
 * it. When a Facebook upload needs a login, the authorize dialog runs, and its onComplete saves
 * the session and starts the upload again; Back and New close the screen with CANCEL_BACK or
 * CANCEL_NEW as the result code.
 */
package com.dalmevik.android.buildacard.fathersday;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.dalmevik.android.twitter.TwitterActivity;
import com.dalmevik.framework.android.facebook.FacebookPhotoUploadTask;
import com.dalmevik.framework.android.util.DebugLog;
import com.dalmevik.framework.android.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

/**
 * The activity is its own listener for button clicks, media scanner events, upload events and the
 * Facebook login dialog, so every callback comes back to this instance.
 */
public class SaveCardActivity extends Activity implements View.OnClickListener,
        MediaScannerConnection.MediaScannerConnectionClient, FacebookPhotoUploadTask.EventListener,
        Facebook.DialogListener
{
    private static final String TAG = "SaveCardActivity";
    /**
     * Result code sent to the caller when the user leaves by the back key or the back button, so
     * no new photo is wanted.
     */
    public static int CANCEL_BACK = 101;
    /**
     * Result code sent only after the user confirms the "Pick a New Photo" dialog.
     */
    public static int CANCEL_NEW = 102;

    private Context context = null;
    private ImageView btnBack = null;
    private ImageView btnSaveEmail = null;
    private ImageView btnSaveFacebook = null;
    private ImageView btnSaveTwitter = null;
    private ImageView btnSaveToLocal = null;
    private ImageView btnNew = null;

    /**
     * Name of the card file in the app's private files directory, read with openFileInput and
     * getFileStreamPath; set from the ARG_CARD_PATH extra.
     */
    private String tmpCardPath = "";
    /**
     * Null until getComposedCard decodes the file successfully; after that it is reused until
     * onDestroy recycles it.
     */
    private Bitmap bmpTmpCard = null;

    private Facebook facebook;
    private MediaScannerConnection mediaScanner;
    /**
     * File paths waiting for the media scanner; created on the first local save and set back to
     * null in onScanCompleted.
     */
    private Vector<String> filesToScan;

    private GoogleAnalyticsTracker googleAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;

        // initialize the facebook framework
        facebook = new Facebook();
        // Loads any stored Facebook session into this instance; showLoginDialog and onComplete
        // work on the same object.
        SessionStore.restore(facebook, getApplicationContext());

        // initialize the google analytics tracker
        String keyGoogle = getResources().getString(R.string.google_analytics_key);
        googleAnalytics = GoogleAnalyticsTracker.getInstance();
        if (googleAnalytics != null)
        {
            googleAnalytics.start(keyGoogle, 20, this);
        }
        else
        {
            Log.d("GoogleAnalytics", "failed to initialize");
        }

        setContentView(R.layout.save_card);
        this.btnBack = (ImageView) this.findViewById(R.id.btnBack);
        this.btnBack.setOnClickListener(this);

        this.btnNew = (ImageView) this.findViewById(R.id.btnNew);
        this.btnNew.setOnClickListener(this);

        this.btnSaveEmail = (ImageView) this.findViewById(R.id.btnSaveEmail);
        this.btnSaveEmail.setOnClickListener(this);

        this.btnSaveFacebook = (ImageView) this.findViewById(R.id.btnSaveFacebook);
        this.btnSaveFacebook.setOnClickListener(this);

        this.btnSaveTwitter = (ImageView) this.findViewById(R.id.btnSaveTwitter);
        this.btnSaveTwitter.setOnClickListener(this);

        this.btnSaveToLocal = (ImageView) this.findViewById(R.id.btnSaveToLocal);
        this.btnSaveToLocal.setOnClickListener(this);

        // get card path
        Intent intent = this.getIntent();
        // Without the extra, tmpCardPath keeps its default value.
        if (intent != null && intent.hasExtra(Constants.ARG_CARD_PATH))
        {
            this.tmpCardPath = (String) intent.getExtras().get(Constants.ARG_CARD_PATH);
        }
    }

    @Override
    public void onClick(View view)
    {
        // Routes by view id; clicks from any other view fall through the switch and are ignored.
        int nID = view.getId();
        switch (nID)
        {
        case R.id.btnBack:
            onBackPressed();
            break;
        case R.id.btnNew:
            onNewPressed();
            break;
        case R.id.btnSaveEmail:
            btnSaveEmail_onClick(view);
            break;
        case R.id.btnSaveFacebook:
            btnSaveFacebook_onClick();
            break;
        case R.id.btnSaveTwitter:
            btnSaveTwitter_onClick(view);
            break;
        case R.id.btnSaveToLocal:
            btnSaveToLocal_onClick(view);
            break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Both the back key and the on-screen back button go through cancelActivity, so the caller
        // always gets CANCEL_BACK rather than the default cancelled result.
        cancelActivity();
    }

    private void onNewPressed()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Your data will be lost.  Are you sure you want to continue?");
        // The dialog cannot be dismissed by the back key; the user must pick Yes or No.
        builder.setCancelable(false);
        builder.setTitle("Pick a New Photo");
        builder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // close this screen and ask the caller for a new photo
                        SaveCardActivity.this.setResult(SaveCardActivity.CANCEL_NEW, null);
                        SaveCardActivity.this.finish();
                        // Called after finish so that the fade animation replaces the default
                        // closing transition.
                        SaveCardActivity.this.overridePendingTransition(R.anim.fade_in,
                                R.anim.fade_out);
                    }
                });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // do nothing and hide the dialog
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void cancelActivity()
    {
        // No result intent is sent; the caller can tell the cases apart only by the code.
        setResult(CANCEL_BACK, null);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private Bitmap getComposedCard()
    {
        // Decodes only on the first call. If decoding fails, the field stays null, the next call
        // tries again, and callers skip their work on null.
        if (this.bmpTmpCard == null)
        {
            try
            {
                this.bmpTmpCard = null;
                FileInputStream inputStream = this.getBaseContext()
                        .openFileInput(this.tmpCardPath);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Lets the system drop the pixel data when memory is short and decode it again
                // when it is needed.
                options.inPurgeable = true;
                this.bmpTmpCard = BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return this.bmpTmpCard;
    }

    private void btnSaveEmail_onClick(View v)
    {
        // insertImage below writes to the external media collection, as in btnSaveToLocal_onClick
        if (!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)))
        {
            Utility.showDialog(this, "Error", "No memory card found.");
            return;
        }

        // Records a start-screen page view before the email page view below.
        googleAnalytics.trackPageView("/startScreen");

        Bitmap bmpCard = this.getComposedCard();
        if (bmpCard != null)
        {
            if (googleAnalytics != null)
            {
                googleAnalytics.trackPageView("/saveToEmail");
            }

            // get the path to the composed card and create an intent to send
            // the card as an attachment
            String strPath = MediaStore.Images.Media.insertImage(this.getContentResolver(), bmpCard,
                    "Build a Card!", "Check out my Card.");

            Intent picMessageIntent = new Intent(Intent.ACTION_SEND);
            // The type matches the JPEG image that insertImage stores.
            picMessageIntent.setType("image/jpeg");
            picMessageIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(strPath));
            startActivity(Intent.createChooser(picMessageIntent, "Send your card using:"));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    private void btnSaveFacebook_onClick()
    {
        // When offline, isInternetOn has already shown its own toast, so this simply does nothing.
        if (isInternetOn())
        {
            if (googleAnalytics != null)
            {
                googleAnalytics.trackPageView("/saveToFacebook");
            }

            // Resolves the same private file that getComposedCard reads, so the upload sends the
            // stored file and not the decoded bitmap.
            File file = this.getBaseContext().getFileStreamPath(this.tmpCardPath);

            FacebookPhotoUploadTask task = new FacebookPhotoUploadTask(this,
                    "Check out this card I made using the Build-a-Card app.");
            // The listener is added before execute so that no event is missed; every callback
            // below removes it again.
            task.addListener(this);
            task.execute(file);
        }
    }

    private void btnSaveTwitter_onClick(View v)
    {
        if (isInternetOn())
        {
            if (googleAnalytics != null)
            {
                googleAnalytics.trackPageView("/saveToTwitter");
            }

            // create the intent and add the local photo path
            Intent twitterIntent = new Intent(this.getBaseContext(), TwitterActivity.class);
            // The extra is the private file name wrapped in a Uri, not a MediaStore content URI.
            twitterIntent.putExtra(TwitterActivity.SHARELOCALPHOTO,
                    Uri.parse(this.tmpCardPath));

            // start the twitter activity
            startActivityForResult(twitterIntent, Constants.PHOTO_SHARE_TWITTER);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    private void btnSaveToLocal_onClick(View v)
    {
        if (!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)))
        {
            Utility.showDialog(this, "Error", "No memory card found.");
        }
        else
        {
            Bitmap bmpCard = this.getComposedCard();
            if (bmpCard != null)
            {
                if (googleAnalytics != null)
                {
                    googleAnalytics.trackPageView("/saveToAlbum");
                }

                // get the path to the composed card for the media scanner
                String imageUrl = MediaStore.Images.Media.insertImage(this.getContentResolver(), bmpCard,
                        "Build a Card!", "Check out my Card.");
                if (imageUrl == null)
                {
                    Utility.showDialog(this, "Error", "The card could not be saved.");
                    return;
                }

                String filePath = null;
                ContentResolver cr = this.getContentResolver();
                Cursor cursor = null;

                try
                {
                    // ask the media content provider for the file location
                    String[] cols = { MediaStore.Images.Media.DATA };
                    // The scanner takes filesystem paths, so the DATA column of the new entry is
                    // read to turn the content URI into a path.
                    cursor = cr.query(Uri.parse(imageUrl), cols, null, null, null);
                    // Any failure here, such as a null cursor or a missing column, is caught and
                    // leaves filePath null. Scanning is then skipped, but the saved message still
                    // shows.
                    int idxData = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    if (cursor.moveToFirst())
                    {
                        filePath = cursor.getString(idxData);
                    }
                }
                catch (Exception error)
                {
                    DebugLog.w(TAG, "Error determining file path for " + imageUrl, error);
                }
                finally
                {
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                }

                // communicate with the media scanner if available
                if (filePath != null)
                {
                    // add this file to the list of files to scan
                    if (this.filesToScan == null)
                    {
                        this.filesToScan = new Vector<String>();
                    }
                    this.filesToScan.add(filePath);

                    // connect to the media scanner as necessary
                    if (this.mediaScanner == null)
                    {
                        this.mediaScanner = new MediaScannerConnection(this, this);
                        this.mediaScanner.connect();
                    }
                }

                // show an informative message to the user
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Card saved to your Photo Album.").setCancelable(false)
                        .setTitle("Information")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // The button only sets the transition; the dialog closes itself
                                // when the button is pressed.
                                SaveCardActivity.this.overridePendingTransition(R.anim.fade_in,
                                        R.anim.fade_out);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    public void onMediaScannerConnected()
    {
        // Runs once the connection is up, and sends each queued path to the scanner with no MIME
        // type, so the scanner works out the type.
        for (String filePath : this.filesToScan)
        {
            this.mediaScanner.scanFile(filePath, null);
        }
    }

    public void onScanCompleted(String path, Uri uri)
    {
        // The first completed scan clears both fields, so the next local save builds a new queue
        // and a new connection.
        this.mediaScanner = null;
        this.filesToScan = null;
    }

    // check for an internet connection and report if the connection is not
    // available
    public final boolean isInternetOn()
    {
        // Starts as true and turns false only when neither mobile nor wifi is connected or
        // connecting. For example, with wifi DISCONNECTED and no mobile network info (reported as
        // UNKNOWN), it returns false and shows the toast. With both UNKNOWN, it returns false
        // without a toast.
        boolean bConnected = true;

        // get Connectivity Manager object to check connection
        ConnectivityManager connec = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // check for connection state
        if (!(StartActivity.getNetworkState(connec, ConnectivityManager.TYPE_MOBILE) == NetworkInfo.State.CONNECTED)
                && !(StartActivity.getNetworkState(connec, ConnectivityManager.TYPE_MOBILE) == NetworkInfo.State.CONNECTING)
                && !(StartActivity.getNetworkState(connec, ConnectivityManager.TYPE_WIFI) == NetworkInfo.State.CONNECTING)
                && !(StartActivity.getNetworkState(connec, ConnectivityManager.TYPE_WIFI) == NetworkInfo.State.CONNECTED))
        {
            // set the return value to false
            bConnected = false;

            // check for a disconnected state
            if ((StartActivity.getNetworkState(connec, ConnectivityManager.TYPE_MOBILE) == NetworkInfo.State.DISCONNECTED)
                    || (StartActivity.getNetworkState(connec, ConnectivityManager.TYPE_WIFI) == NetworkInfo.State.DISCONNECTED))
            {
                // show a message to the user that there is a network error
                Toast.makeText(this, "No Network Connection.", Toast.LENGTH_SHORT).show();
            }
        }

        return bConnected;
    }

    @Override
    protected void onDestroy()
    {
        // clean up the memory use
        if (this.bmpTmpCard != null)
        {
            // Frees the pixel memory; the field is cleared so that a recycled bitmap is never
            // returned.
            bmpTmpCard.recycle();
            bmpTmpCard = null;
        }

        Runtime r = Runtime.getRuntime();
        // Only asks the VM to collect garbage; it does not force a collection.
        r.gc();

        super.onDestroy();
    }

    /**
     * Each upload callback removes this listener, so a finished task holds no reference to the
     * activity.
     */
    @Override
    public void onUploadCancelled(FacebookPhotoUploadTask sender)
    {
        // remove the upload event listener from the calling object
        sender.removeListener(this);
    }

    @Override
    public void onUploadComplete(FacebookPhotoUploadTask sender, Uri uploadUri)
    {
        // remove the upload event listener from the calling object
        sender.removeListener(this);
    }

    @Override
    public void onUploadError(FacebookPhotoUploadTask sender, Throwable error)
    {
        // remove the upload event listener from the calling object
        sender.removeListener(this);
    }

    /**
     * The retry does not happen here; it runs from onComplete after a successful login.
     */
    @Override
    public void onUploadLoginRequired(FacebookPhotoUploadTask sender)
    {
        // remove the upload event listener from the calling object
        sender.removeListener(this);

        // get a valid facebook token and retry the upload
        this.showLoginDialog();
    }

    @Override
    public void onComplete(Bundle values)
    {
        // save the latest facebook token
        SessionStore.save(this.facebook, this.getApplicationContext());

        // retry the save to facebook
        this.btnSaveFacebook_onClick();
    }

    @Override
    public void onCancel()
    {
        // do nothing
    }

    @Override
    public void onFacebookError(FacebookError e)
    {
        // The login dialog failed; the error is logged and a generic Facebook error dialog is
        // shown.
        Log.e(TAG, e.getMessage());
        e.printStackTrace();
        Resources res = this.getResources();
        Utility.showDialog(this, res.getString(R.string.error_facebook_title),
                res.getString(R.string.error_facebook_text));
    }

    @Override
    public void onError(DialogError e)
    {
        // Handled the same way as onFacebookError, with the same error dialog.
        Log.e(TAG, e.getMessage());
        e.printStackTrace();
        Resources res = this.getResources();
        Utility.showDialog(this, res.getString(R.string.error_facebook_title),
                res.getString(R.string.error_facebook_text));
    }

    private void showLoginDialog()
    {
        // This activity is passed as the DialogListener, so the result arrives in onComplete,
        // onCancel, onFacebookError or onError.
        this.facebook.authorize(this, ApplicationConstants.FACEBOOK_APP_ID,
                ApplicationConstants.FACEBOOK_PERMISSIONS, this);
    }
}
