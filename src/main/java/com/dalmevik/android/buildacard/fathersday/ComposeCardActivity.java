/*
 * Runs a three-step card editor. In NEWPHOTO the user puts a photo into a card design. In ADDSTUFF
 * the user adds overlay images, and in ADDMESSAGE the user types up to three messages. The result
 * is rendered to a 960x480 JPEG whose file name is passed to SaveCardActivity. LayoutState holds
 * the current step; the left and right buttons and Back move between steps through
 * switchLayoutState, and AnimationHandler callbacks finish the visibility and margin changes when
 * animations start or end. Photo and frame bitmaps load asynchronously, and their delegates scale
 * the active Card's PhotoRect from card units to the canvas's layout size before placing images on
 * the CanvasView. nPhotoWidth/nPhotoHeight keep the photo's fitted size so later card changes can
 * re-centre it.
 */
package com.dalmevik.android.buildacard.fathersday;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalmevik.framework.android.ui.image.ContentImageLoader;
import com.dalmevik.framework.android.ui.image.HttpContentImageLoader;
import com.dalmevik.framework.android.ui.image.ImageLoaderDelegate;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Takes four listener roles: item clicks from both thumbnail lists, clicks on the three buttons,
 * animation callbacks from AnimationHandler, and canvas events from CanvasView.
 */
public class ComposeCardActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		AnimationHandler.AnimationHandlerListener, CanvasViewListener {
	/**
	 * Step values kept in LayoutState; the right button moves 1 to 2 to 3, and the left button and
	 * Back move the other way.
	 */
	private static final int NEWPHOTO = 1;
	private static final int ADDSTUFF = 2;
	private static final int ADDMESSAGE = 3;

	/**
	 * Each id is handed to one AnimationHandler so onAnimationStart and onAnimationCompleted can
	 * tell which animation fired; ids with no case in either switch reach default and do nothing.
	 */
	private static final int idAnimHidePickADesign = 101;
	private static final int idAnimShowPickADesign = 102;
	private static final int idAnimHideUndo = 103;
	private static final int idAnimShowUndo = 104;
	private static final int idAnimShowWriteSomething = 105;
	private static final int idAnimHideWriteSomething = 106;
	private static final int idAnimHideListView = 107;
	private static final int idAnimShowListView = 108;
	private static final int idAnimSlideCanvasToLeft = 109;
	private static final int idAnimSlideCanvasToRight = 110;
	private static final int idAnimScaleCanvasUp = 111;
	private static final int idAnimScaleCanvasDown = 112;
	private static final int idAnimOverlayListDown = 113;
	private static final int idAnimOverlayListUp = 114;
	private static final int idAnimCardListUp = 115;
	private static final int idAnimCardListDown = 116;
	private static final int idAnimAddStuffTitleShow = 117;
	private static final int idAnimAddStuffTitleHide = 118;
	private static final int idAnimSlideLeftBtnToLeft = 119;
	private static final int idAnimSlideLeftBtnToRight = 120;
	
	private int screenWidth;
	private int screenHeight;
	/**
	 * Base canvas size, read once in onCreate from the layout params; NEWPHOTO uses it as is, and
	 * the later steps multiply it by ANIM_SCALE.
	 */
	private int canvasWidth;
	private int canvasHeight;
	/**
	 * Fitted photo size in canvas pixels, set when the photo loads and reused by every frame
	 * change to re-centre the photo; both stay 0 until then.
	 */
	private float nPhotoWidth;
	private float nPhotoHeight;
	
	private CanvasFrameLayout layoutCanvas;
	private ListView listCard = null;
	private ListView listOverlay = null;
	private CanvasView canvasLayer;

	private Uri uriSelectedPhoto = null;

	private ImageView btnLeft = null;
	private ImageView btnRight = null;
	private ImageView btnUndoOverLay = null;

	private ImageView imgPickADesign = null;
	private ImageView imgWriteSomething = null;

	private ImageView imgAddStuffListTitle = null;
	private RelativeLayout panelLeft = null;

	private ProgressDialog pdlgSpinner = null;
	private LinearLayout titleTextContainer = null;
	private CardThumbnailListAdapter listCardAdapter = null;
	private OverlayThumbnailListAdapter listOverlayAdapter = null;
	/**
	 * Full-size render built by saveComposition; it is recycled and set to null once written.
	 */
	private Bitmap photoCompositeSnapshot = null;

	/**
	 * Current step; switchLayoutState and the onShow methods assign it, and Back, both buttons and
	 * onStart branch on it.
	 */
	private int LayoutState = NEWPHOTO;
	/**
	 * Growth factor for the canvas outside NEWPHOTO; a 400x200 canvas becomes round(480)x
	 * round(240).
	 */
	private double ANIM_SCALE = 1.2;

	/**
	 * Holds the three message editors on top of the canvas; they are shown only in ADDMESSAGE.
	 */
	private RelativeLayout editTextContainer = null;
	private CardEditText editTextTop;
	private CardEditText editTextMiddle;
	private CardEditText editTextBottom;
	/**
	 * Photo source code from the ARG_PHOTO_SRC extra; it stays 0 when the extra is absent.
	 */
	private int activeRequest;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.compose_design);

		titleTextContainer = (LinearLayout) findViewById(R.id.imgWriteSomethingContainer);
		imgPickADesign = (ImageView) findViewById(R.id.imgPickADesign);
		imgWriteSomething = (ImageView) findViewById(R.id.imgWriteSomething);
		panelLeft = (RelativeLayout) findViewById(R.id.panelLeft);
		
		btnLeft = (ImageView) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);

		btnRight = (ImageView) findViewById(R.id.btnRight);
		btnRight.setOnClickListener(this);

		btnUndoOverLay = (ImageView) findViewById(R.id.btnUndoOverLay);
		btnUndoOverLay.setOnClickListener(this);

		imgAddStuffListTitle = (ImageView) findViewById(R.id.imgAddStuffListTitle);
		
		layoutCanvas = (CanvasFrameLayout) findViewById(R.id.panelCardView);
		// Stays false in NEWPHOTO; entering ADDSTUFF sets it true, and going to NEWPHOTO or
		// ADDMESSAGE sets it false again.
		layoutCanvas.OffSetMeasureEnable = false;

		if (layoutCanvas != null) {
			if (canvasLayer == null) {
				// The CanvasView gets this activity as its listener, so onCanvasTap and
				// onMaxOverlayReached arrive here; it fills the frame layout with a transparent
				// background.
				canvasLayer = new CanvasView(this);
				canvasLayer.setViewListener(this);
				ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);

				canvasLayer.setLayoutParams(layout);
				canvasLayer.setBackgroundColor(Color.TRANSPARENT);
				layoutCanvas.addView(canvasLayer);
			}
		}

		// The scale math below divides by and multiplies these values, so the layout must give the
		// canvas a size in pixels; the FILL_PARENT and WRAP_CONTENT constants are negative.
		ViewGroup.LayoutParams layoutParam = layoutCanvas.getLayoutParams();
		canvasHeight = layoutParam.height;
		canvasWidth = layoutParam.width;

		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra(Constants.ARG_PHOTO_SRC)) {
				activeRequest = intent.getExtras().getInt(Constants.ARG_PHOTO_SRC);
			}
		}
		
		// The card adapter must exist before onStart, because setPhoto and the loader delegates
		// read the active Card from it.
		listCardAdapter = new CardThumbnailListAdapter(this);
		// Added to the frame layout after the CanvasView, so the editors draw above the canvas.
		editTextContainer = new RelativeLayout(this);
		editTextContainer.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		// Each editor is sized, placed and styled later by updateEditText, from the active card's
		// message settings.
		editTextTop = new CardEditText(this);
		editTextTop.setSelectAllOnFocus(true);
		editTextContainer.addView(editTextTop);

		editTextMiddle = new CardEditText(this);
		editTextMiddle.setSelectAllOnFocus(true);
		editTextContainer.addView(editTextMiddle);

		editTextBottom = new CardEditText(this);
		editTextBottom.setSelectAllOnFocus(true);
		editTextContainer.addView(editTextBottom);
		layoutCanvas.addView(editTextContainer);

		listCard = (ListView) findViewById(R.id.listCard);
		listCard.setVerticalScrollBarEnabled(false);
		listCard.setAdapter(listCardAdapter);
		listCard.setOnItemClickListener(this);

		listOverlayAdapter = new OverlayThumbnailListAdapter(this);
		listOverlay = (ListView) findViewById(R.id.listOverlay);
		listOverlay.setVerticalScrollBarEnabled(false);
		listOverlay.setAdapter(listOverlayAdapter);
		listOverlay.setOnItemClickListener(this);

		// Runs last because every AnimationHandler is given a view found above.
		initAnimations();
	}

	@Override
	protected void onDestroy() {
		// Drops the snapshot, empties and detaches both adapters and resets the canvas before
		// asking the runtime to collect garbage.
		photoCompositeSnapshot = null;

		listOverlayAdapter.clearItems();
		listOverlay.setAdapter(null);
		listCardAdapter.clearItems();
		listCard.setAdapter(null);
		canvasLayer.reset();

		Runtime.getRuntime().gc();

		super.onDestroy();
	}
	
	/**
	 * Scales one card message rectangle into canvas pixels and places the editor there using only
	 * the top and left margins and the width; the height follows the content. With a 960-wide card
	 * on a 480-wide canvas, scaleX is 0.5, so a left of 100 becomes a margin of 50. Text size uses
	 * scaleX*scaleY, so 0.5 and 0.5 give a quarter of the font size.
	 */
	private void updateSingleMessage(float scaleX, float scaleY, Rect messagePos, CardEditText textView, CardMessage cardMessage)
	{
		Rect tmpScaled = new Rect();
		tmpScaled.left = Math.round(messagePos.left * scaleX);
		tmpScaled.right = Math.round(messagePos.right * scaleX);
		tmpScaled.top = Math.round(messagePos.top * scaleY);
		tmpScaled.bottom = Math.round(messagePos.bottom * scaleY);
		RelativeLayout.LayoutParams marginLayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		marginLayout.topMargin = tmpScaled.top;
		marginLayout.leftMargin = tmpScaled.left;
		marginLayout.width = tmpScaled.width();
		textView.setLayoutParams(marginLayout);
		
		textView.setDegrees(cardMessage.getDegrees());
		textView.setTextSize(scaleX*scaleY*cardMessage.getFontSize());
		textView.setTextColor(cardMessage.getFontColor());
		textView.setFontName(cardMessage.getFontName());
		textView.setText(cardMessage.getText());
		textView.setGravity(Gravity.CENTER);
	}

	/**
	 * Uses whatever size the canvas layout params hold at the time of the call, so the result
	 * depends on the step in which it runs.
	 */
	private void updateEditText() {
		Card item = (Card) listCardAdapter.getItem(listCardAdapter.getActiveIndex());
		ViewGroup.LayoutParams params = layoutCanvas.getLayoutParams();
		float scaleX = params.width / (float) item.Width;
		float scaleY = params.height / (float) item.Height;

		updateSingleMessage(scaleX, scaleY, item.topCardMessage.getMessagePos(), editTextTop, item.topCardMessage);
		updateSingleMessage(scaleX, scaleY, item.middleCardMessage.getMessagePos(), editTextMiddle, item.middleCardMessage);
		updateSingleMessage(scaleX, scaleY, item.bottomCardMessage.getMessagePos(), editTextBottom, item.bottomCardMessage);
	}

	@Override
	public void onBackPressed() {
		// Back steps one stage back; from NEWPHOTO, or any other value, it opens the discard
		// dialog instead.
		switch (LayoutState) {
		case ADDMESSAGE:
			switchLayoutState(ADDSTUFF);
			break;
		case ADDSTUFF:
			switchLayoutState(NEWPHOTO);
			break;
		default:
			onCancelComposition();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onStart() {
		super.onStart();

		// Loads the photo only while none is set. Once uriSelectedPhoto is set, a later stop and
		// start, such as returning from the save screen, does not reload it. PhotoLoaderDelegate
		// dismisses the spinner when the image arrives or fails to load.
		if ((LayoutState == NEWPHOTO) && (uriSelectedPhoto == null)) {
			Intent intent = getIntent();
			if (intent.hasExtra(Constants.ARG_PHOTO_SRC_URI)) {
				uriSelectedPhoto = (Uri) intent.getExtras().get(Constants.ARG_PHOTO_SRC_URI);
			}

			showSpinnerDlg(true, "Loading...");
			setPhoto(uriSelectedPhoto);
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search UI from opening on this screen.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request SAVE_CARD is the save screen started in onShowSaveCard. A CANCEL_NEW result closes
		// this screen too. Any other result is passed on as RESULT_CANCELED.
		if (requestCode == Constants.SAVE_CARD) {
			if (resultCode == SaveCardActivity.CANCEL_NEW) {
				cancelActivity();
			} else {
				super.onActivityResult(requestCode, RESULT_CANCELED, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Returns RESULT_CANCELED with no data and fades out; overridePendingTransition comes right
	 * after finish so the fade applies to this exit.
	 */
	private void cancelActivity() {
		this.setResult(RESULT_CANCELED, null);
        finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * Reads the file path from the MediaStore DATA column of a content Uri. A null Uri gives "",
	 * and a null cursor gives the Uri's own string.
	 */
	private String getPath(Uri uri) {
		String path = "";
		if (uri == null) {
			path = "";
		} else {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			if (cursor != null) {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(column_index);
			} else
				path = uri.toString();
		}

		return path;
	}

	/**
	 * Receives the loaded photo, fits it to the active card's photo rectangle in canvas pixels,
	 * hands it to the canvas, then draws the card frame over it.
	 */
	private ImageLoaderDelegate PhotoLoaderDelegate = new ImageLoaderDelegate() {

		@Override
		public void loaderStarted(Object loader) {
		}

		@Override
		public void loaderError(Object loader, Throwable error) {
			showSpinnerDlg(false, "");
		}

		@Override
		public void loaderCancelled(Object loader) {
		}

		@Override
		public void loaderImageReady(Object sender, Bitmap image,
				boolean fromCache) {
			Card item = (Card) listCardAdapter.getItem(listCardAdapter
					.getActiveIndex());
			if (item != null) {
				float scaleX = 0;
				float scaleY = 0;

				// Card-to-canvas factors; a 960x480 card on a 480x240 canvas gives 0.5 on both
				// axes.
				scaleX = (float) layoutCanvas.getLayoutParams().width / (float) item.Width;
				scaleY = (float) layoutCanvas.getLayoutParams().height / (float) item.Height;

				Rect scaledRect = new Rect();
				scaledRect.left = Math.round((item.PhotoRect.left * scaleX));
				scaledRect.top = Math.round((item.PhotoRect.top * scaleY));
				scaledRect.right = Math.round((item.PhotoRect.right * scaleX));
				scaledRect.bottom = Math.round((item.PhotoRect.bottom * scaleY));

				if (canvasLayer != null) {
					// The thumbnail adapter also gets the photo, and invalidateViews redraws the
					// visible rows with it.
					listCardAdapter.setPhoto(image);
					listCard.invalidateViews();

					// Fits the photo inside the rectangle by matching the side that limits it. For
					// a 200x100 rectangle (ratio 2) and an 800x600 photo (ratio 1.33), height
					// becomes 100 and width 800/(600/100) = 133.3.
					float ratioPhoto = (float) image.getWidth()
							/ (float) image.getHeight();
					float ratioPlaceHolder = (float) scaledRect.width()
							/ (float) scaledRect.height();
					if (ratioPhoto >= ratioPlaceHolder) {
						nPhotoWidth = scaledRect.width();
						nPhotoHeight = image.getHeight()
								/ ((float) image.getWidth() / (float) scaledRect
										.width());
					} else {
						nPhotoHeight = scaledRect.height();
						nPhotoWidth = image.getWidth()
								/ ((float) image.getHeight() / (float) scaledRect
										.height());
					}

					// Centres the fitted size on the rectangle's centre; for a centre at (150,100)
					// and a size of 133.3x100, left is round(83.3) = 83 and top is 50.
					Rect tmpRectPhoto = new Rect();
					tmpRectPhoto.top = Math
							.round(scaledRect.exactCenterY() - nPhotoHeight / 2);
					tmpRectPhoto.left = Math
							.round(scaledRect.exactCenterX() - nPhotoWidth / 2);
					tmpRectPhoto.right = tmpRectPhoto.left
							+ Math.round(nPhotoWidth);
					tmpRectPhoto.bottom = tmpRectPhoto.top
							+ Math.round(nPhotoHeight);

					// Unless the aspect ratios match exactly, one side falls short, so both sides
					// grow by 10% while the top-left corner stays; 133.3x100 becomes 147x110.
					if ((nPhotoWidth < scaledRect.width())
							|| (nPhotoHeight < scaledRect.height())) {
						tmpRectPhoto.right = tmpRectPhoto.left
								+ Math.round(nPhotoWidth * 1.1f);
						tmpRectPhoto.bottom = tmpRectPhoto.top
								+ Math.round(nPhotoHeight * 1.1f);
					}

					// With a photo rectangle, the computed bounds and the card's angle are passed;
					// otherwise the one-argument overload is used.
					if (item != null && item.PhotoRect != null) {
						canvasLayer.setSelectedPhoto(image, tmpRectPhoto,
								item.PhotoAngle, 1, 1);
					} else
						canvasLayer.setSelectedPhoto(image);

				}

				// Draws the card frame from the Card's cached bitmap, or loads it first when none
				// is cached; the spinner from onStart closes here or in loaderError.
				setFrameX(item);
				showSpinnerDlg(false, "");
			}
		}

		@Override
		public void loaderImageReady(Object sender, Uri source, Bitmap image,
				boolean fromCache) {
		}
	};

	/**
	 * Uris whose string starts with "http", https included, use the HTTP loader; any other Uri
	 * goes through the content loader. uriPhoto must be non-null because toString is called on it.
	 * The size limits are the card's PhotoRect in card units, and the result arrives in
	 * PhotoLoaderDelegate.
	 */
	public void setPhoto(Uri uriPhoto) {
		Card item = (Card) listCardAdapter.getItem(listCardAdapter
				.getActiveIndex());
		if (uriPhoto.toString().startsWith("http")) {
			HttpContentImageLoader loader = new HttpContentImageLoader(this);
			loader.setMaxHeight(item.PhotoRect.height());
			loader.setMaxWidth(item.PhotoRect.width());
			loader.setDelegate(PhotoLoaderDelegate);
			loader.execute(uriPhoto);
		} else {
			ContentImageLoader loader = new ContentImageLoader(this);
			loader.setMaxHeight(item.PhotoRect.height());
			loader.setMaxWidth(item.PhotoRect.width());
			loader.setDelegate(PhotoLoaderDelegate);
			loader.execute(uriPhoto);
		}
	}

	/**
	 * Handles a frame chosen from the card list. It re-centres the photo in the new card's
	 * rectangle from the stored nPhotoWidth/nPhotoHeight, not from the photo's aspect, then sets
	 * the frame at canvas size. Unlike FrameLoaderDelegateX, it does not store the bitmap on
	 * Card.Frame.
	 */
	private ImageLoaderDelegate FrameLoaderDelegate = new ImageLoaderDelegate() {

		@Override
		public void loaderStarted(Object loader) {
		}

		@Override
		public void loaderError(Object loader, Throwable error) {
		}

		@Override
		public void loaderCancelled(Object loader) {
		}

		@Override
		public void loaderImageReady(Object sender, Bitmap image,
				boolean fromCache) {
			ViewGroup.LayoutParams params = layoutCanvas.getLayoutParams();
			Card card = (Card) listCardAdapter.getItem(listCardAdapter
					.getActiveIndex());
			if (card != null) {
				if (canvasLayer != null && card.PhotoRect != null) {
					float scaleX = (float) params.width / (float) card.Width;
					float scaleY = (float) params.height / (float) card.Height;

					Rect scaledRect = new Rect();
					scaledRect.left = Math
							.round((card.PhotoRect.left * scaleX));
					scaledRect.top = Math.round((card.PhotoRect.top * scaleY));
					scaledRect.right = Math
							.round((card.PhotoRect.right * scaleX));
					scaledRect.bottom = Math
							.round((card.PhotoRect.bottom * scaleY));

					Rect tmpRectPhoto = new Rect();
					tmpRectPhoto.top = Math
							.round(scaledRect.exactCenterY() - nPhotoHeight / 2);
					tmpRectPhoto.left = Math
							.round(scaledRect.exactCenterX() - nPhotoWidth / 2);
					tmpRectPhoto.right = tmpRectPhoto.left
							+ Math.round(nPhotoWidth);
					tmpRectPhoto.bottom = tmpRectPhoto.top
							+ Math.round(nPhotoHeight);

					if ((nPhotoWidth < scaledRect.width())
							|| (nPhotoHeight < scaledRect.height())) {

						tmpRectPhoto.right = tmpRectPhoto.left
								+ Math.round(nPhotoWidth * 1.1f);
						tmpRectPhoto.bottom = tmpRectPhoto.top
								+ Math.round(nPhotoHeight * 1.1f);
					}

					canvasLayer.updateSelectedPhoto(tmpRectPhoto,
							card.PhotoAngle, 1, 1);
				}

				canvasLayer.setFrame(image, params.width, params.height);

				// setCardFrame disabled the list while loading; loaderError and loaderCancelled do
				// nothing here, so only a successful load enables it again.
				listCard.setEnabled(true);

				System.gc();
			}
		}

		@Override
		public void loaderImageReady(Object sender, Uri source, Bitmap image,
				boolean fromCache) {
		}
	};

	/**
	 * Stores the loaded frame on the active Card and calls setFrameX again, which now takes its
	 * cached branch and draws.
	 */
	private ImageLoaderDelegate FrameLoaderDelegateX = new ImageLoaderDelegate() {

		@Override
		public void loaderStarted(Object loader) {
		}

		@Override
		public void loaderError(Object loader, Throwable error) {
		}

		@Override
		public void loaderCancelled(Object loader) {
		}

		@Override
		public void loaderImageReady(Object sender, Bitmap image,
				boolean fromCache) {
			Card item = (Card) listCardAdapter.getItem(listCardAdapter
					.getActiveIndex());
			if (item != null) {
				item.Frame = image;
				setFrameX(item);
			}
		}

		@Override
		public void loaderImageReady(Object sender, Uri source, Bitmap image,
				boolean fromCache) {
		}
	};

	private void setCardFrame(Card card) {
		listCard.setEnabled(false);
		ViewGroup.LayoutParams params = layoutCanvas.getLayoutParams();
		Resources res = getResources();
		ContentImageLoader imgLoader = new ContentImageLoader(this);
		imgLoader.setDelegate(FrameLoaderDelegate);
		imgLoader.setMaxHeight(params.height);
		imgLoader.setMaxWidth(params.width);
		Uri uriFrame = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
				+ res.getResourcePackageName(card.ResID) + '/'
				+ res.getResourceTypeName(card.ResID) + '/'
				+ res.getResourceEntryName(card.ResID));
		imgLoader.execute(uriFrame);

	}

	/**
	 * With a cached Frame, it re-centres the photo and sets the frame at once; without one, it
	 * loads the frame through FrameLoaderDelegateX, which caches it and calls back into this
	 * method.
	 */
	private void setFrameX(Card card) {
		ViewGroup.LayoutParams params = layoutCanvas.getLayoutParams();

		if (card.Frame != null) {
			if (canvasLayer != null && card.PhotoRect != null) {
				float scaleX = (float) params.width / (float) card.Width;
				float scaleY = (float) params.height / (float) card.Height;

				Rect scaledRect = new Rect();
				scaledRect.left = Math.round((card.PhotoRect.left * scaleX));
				scaledRect.top = Math.round((card.PhotoRect.top * scaleY));
				scaledRect.right = Math.round((card.PhotoRect.right * scaleX));
				scaledRect.bottom = Math.round((card.PhotoRect.bottom * scaleY));

				Rect tmpRectPhoto = new Rect();
				tmpRectPhoto.top = Math.round(scaledRect.exactCenterY()
						- nPhotoHeight / 2);
				tmpRectPhoto.left = Math.round(scaledRect.exactCenterX()
						- nPhotoWidth / 2);
				tmpRectPhoto.right = tmpRectPhoto.left
						+ Math.round(nPhotoWidth);
				tmpRectPhoto.bottom = tmpRectPhoto.top
						+ Math.round(nPhotoHeight);

				if ((nPhotoWidth < scaledRect.width())
						|| (nPhotoHeight < scaledRect.height())) {

					tmpRectPhoto.right = tmpRectPhoto.left
							+ Math.round(nPhotoWidth * 1.1f);
					tmpRectPhoto.bottom = tmpRectPhoto.top
							+ Math.round(nPhotoHeight * 1.1f);
				}

				canvasLayer.updateSelectedPhoto(tmpRectPhoto, card.PhotoAngle,
						1, 1);
			}

			canvasLayer.setFrame(card.Frame, params.width, params.height);
		} else {

			Resources res = getResources();
			ContentImageLoader imgLoader = new ContentImageLoader(this);
			imgLoader.setDelegate(FrameLoaderDelegateX);
			imgLoader.setMaxHeight(params.height);
			imgLoader.setMaxWidth(params.width);
			Uri uriFrame = Uri
					.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
							+ res.getResourcePackageName(card.ResID) + '/'
							+ res.getResourceTypeName(card.ResID) + '/'
							+ res.getResourceEntryName(card.ResID));
			imgLoader.execute(uriFrame);
		}
	}

	/**
	 * Records the previous step before assigning the new one, so each onShow method can choose its
	 * transition from where the user came from. An unknown value is still stored, but it changes
	 * no buttons and starts no transition.
	 */
	private void switchLayoutState(int layoutState) {
		int nLastLayoutState = LayoutState;
		LayoutState = layoutState;

		int nLeftBackground = 0;
		int nRightBackground = 0;

		switch (layoutState) {
		case NEWPHOTO:
			nLeftBackground = R.drawable.compose_btn_newphoto_selector;
			nRightBackground = R.drawable.compose_btn_addstuff_selector;
			onShowNewPhotoLayout(nLastLayoutState);
			break;
		case ADDSTUFF:
			nLeftBackground = R.drawable.compose_btn_newdesign_selector;
			nRightBackground = R.drawable.compose_btn_writemessage_selector;
			onShowAddStuffLayout(nLastLayoutState);
			break;
		case ADDMESSAGE:
			nLeftBackground = R.drawable.compose_btn_addstuff_left_selector;
			nRightBackground = R.drawable.compose_btn_sendit_selector;
			onShowWriteMessage(nLastLayoutState);
			break;
		default:
			break;
		}

		// Zero means no step matched, and the button keeps its current drawable.
		if (nLeftBackground != 0)
			btnLeft.setBackgroundResource(nLeftBackground);

		if (nRightBackground != 0)
			btnRight.setBackgroundResource(nRightBackground);
	}

	/**
	 * Entering from NEWPHOTO grows the canvas by ANIM_SCALE and scales every canvas image by the
	 * same factor, so content keeps its place relative to the frame. The card list then pushes up,
	 * and its completion brings in the overlay list. Entering from ADDMESSAGE slides the canvas
	 * and left button back and shows the left panel again.
	 */
	private void onShowAddStuffLayout(int FromLayoutState) {
		LayoutState = ADDSTUFF;
		canvasLayer.enableMultiTouch();
		showEditText(false);

		showUndoButton(true);
		layoutCanvas.OffSetMeasureEnable = true;

		if (FromLayoutState == NEWPHOTO) {
			ViewGroup.LayoutParams params = layoutCanvas.getLayoutParams();

			// Math.round of a double returns a long, hence the int cast; 400 * 1.2 gives 480.
			params.height = (int) Math.round(canvasHeight * ANIM_SCALE);
			params.width = (int) Math.round(canvasWidth * ANIM_SCALE);
			canvasLayer.addAllImageScale(ANIM_SCALE);

			layoutCanvas.setLayoutParams(params);

			if (panelLeft.getVisibility() != View.VISIBLE)
				panelLeft.setVisibility(View.VISIBLE);

			showImgPickADesign(false);
			layoutCanvas.startAnimation(scaleCanvasUp);

			if (listCard.getVisibility() == View.VISIBLE)
				listCard.startAnimation(pushCardListUp);
		}

		else if (FromLayoutState == ADDMESSAGE) {
			listOverlay.setVisibility(View.VISIBLE);
			panelLeft.setVisibility(View.VISIBLE);

			showWriteMessageTitle(false);
			btnLeft.startAnimation(slideButtonToRight);
			layoutCanvas.startAnimation(slideCanvasToRight);
			panelLeft.startAnimation(showListView);
		}

	}


	/**
	 * Only a move from ADDSTUFF does more than enable multi-touch. It restores the base canvas
	 * size, undoes the image scaling, refits the frame to that size, and pushes the overlay list
	 * up; that completion hides the title and brings the card list down.
	 */
	private void onShowNewPhotoLayout(int FromLayoutState) {
		LayoutState = NEWPHOTO;
		canvasLayer.enableMultiTouch();
		if (FromLayoutState == ADDSTUFF) {

			showImgPickADesign(true);
			showUndoButton(false);
			layoutCanvas.OffSetMeasureEnable = false;

			ViewGroup.LayoutParams params = layoutCanvas.getLayoutParams();
			params.height = canvasHeight;
			params.width = canvasWidth;

			layoutCanvas.setLayoutParams(params);

			canvasLayer.undoAllImageScale();
			canvasLayer.updateFrame(canvasWidth,
					canvasHeight);
			layoutCanvas.startAnimation(scaleCanvasDown);

			if (panelLeft.getVisibility() != View.VISIBLE)
				panelLeft.setVisibility(View.VISIBLE);

			if (listOverlay.getVisibility() == View.VISIBLE)
				listOverlay.startAnimation(pushOverlayListUp);

			imgAddStuffListTitle.setVisibility(View.GONE);
		}

	}

	/**
	 * The editors are not shown here; slideCanvasToLeft_onAnimationStart shows them when the
	 * canvas slide begins.
	 */
	private void onShowWriteMessage(int FromLayoutState) {
		LayoutState = ADDMESSAGE;
		canvasLayer.disableMultiTouch();

		if (FromLayoutState == ADDSTUFF) {
			layoutCanvas.OffSetMeasureEnable = false;

			showImgPickADesign(false);
			showUndoButton(false);
			showWriteMessageTitle(true);

			panelLeft.startAnimation(hideListView);
			btnLeft.startAnimation(slideButtonToLeft);
			layoutCanvas.startAnimation(slideCanvasToLeft);
		}

	}

	/**
	 * runOnUiThread runs the Runnable at once when called on the UI thread, as it is from onClick,
	 * so the save happens inside this call. An empty path shows an error toast; otherwise
	 * SaveCardActivity starts for result SAVE_CARD with the file name.
	 */
	private void onShowSaveCard() {
		showSpinnerDlg(true, "Saving Card...");

		Runnable runSaveCompo = new Runnable() {
			public void run() {
				System.gc();
				String tmpPath = saveComposition();
				if (tmpPath.length() == 0) {
					showSpinnerDlg(false, "");
					Toast.makeText(getBaseContext(),
									"Error writing temporary image.",
									Toast.LENGTH_LONG).show();
				} else {
					Intent intentSaveCard = new Intent(getBaseContext(),
							SaveCardActivity.class);
					intentSaveCard.putExtra(Constants.ARG_CARD_PATH, tmpPath);
					
					startActivityForResult(intentSaveCard, Constants.SAVE_CARD);
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					showSpinnerDlg(false, "");
				}
			}
		};
		runOnUiThread(runSaveCompo);
	}

	@Override
	public void onCanvasTap()
	{
		// blank intentionally
	}
	
	/**
	 * CanvasView calls this when it will not take another overlay.
	 */
	@Override
	public void onMaxOverlayReached()
	{
		Toast.makeText(this, "You cannot add more overlays.", Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onItemClick(AdapterView<?> sender, View view, int position,
			long id) {

		// Both lists share this listener, so the list view's id picks the handler.
		switch (sender.getId()) {
		case R.id.listOverlay:
			onItemClick_listOverlay(sender, view, position, id);
			break;
		case R.id.listCard:
			onItemClick_listCard(sender, view, position, id);
			break;
		default:
			break;
		}
	}

	public void onItemClick_listCard(AdapterView<?> sender, View view,
			int position, long id) {
		// Clicks are ignored while the card list is not visible, as during the switch to the
		// overlay list.
		if (listCard.getVisibility() == View.VISIBLE) {
			listCardAdapter.setActiveIndex(position);
			Card item = (Card) listCardAdapter.getItem(listCardAdapter
					.getActiveIndex());

			setCardFrame(item);
			Log.d("onItemClick_listCard", "set Frame");
		}

	}

	public void onItemClick_listOverlay(AdapterView<?> sender, View view,
			int position, long id) {
		if (listOverlay.getVisibility() == View.VISIBLE) {

			// The adapter's row id, not the position, is what the canvas gets as the overlay
			// argument.
			listOverlayAdapter.setActiveIndex(position);
			if (canvasLayer != null)
				canvasLayer.addOverlay((int) id);
		}
	}

	@Override
	public void onClick(View v) {

		// All three buttons share this listener and are told apart by view id.
		switch (v.getId()) {
		case R.id.btnUndoOverLay:
			onClick_btnUndoOverLay(v);
			break;
		case R.id.btnLeft:
			onClick_btnLeft(v);
			break;
		case R.id.btnRight:
			onClick_btnRight(v);
			break;
		default:
			break;
		}
	}

	public void onClick_btnLeft(View v) {
		// In NEWPHOTO the left button acts as Back, which opens the discard dialog.
		switch (LayoutState) {
		case NEWPHOTO:
			onBackPressed(); 
			break;
		case ADDSTUFF:
			switchLayoutState(NEWPHOTO);
			break;
		case ADDMESSAGE:
			switchLayoutState(ADDSTUFF);
			break;
		default:
			break;
		}

	}

	public void onClick_btnRight(View v) {

		// In ADDMESSAGE the right button saves the card and opens the save screen.
		switch (LayoutState) {
		case NEWPHOTO:
			switchLayoutState(ADDSTUFF);
			break;
		case ADDSTUFF:
			switchLayoutState(ADDMESSAGE);
			break;
		case ADDMESSAGE:
			onShowSaveCard();
			break;
		default:
			break;
		}
	}

	/**
	 * The first two canvas images, which saveComposition draws as photo and frame, are kept
	 * because removal needs a count above 2; going from 3 to 2 also resets the active overlay to
	 * 0.
	 */
	public void onClick_btnUndoOverLay(View v) {
		if (canvasLayer != null) {
			if (canvasLayer.getOverlayCount() > 2) {
				canvasLayer.removeLastOverlay();
				if (canvasLayer.getOverlayCount() <= 2)
					canvasLayer.setActiveOverlay(0);
				System.gc();
			}
		}
	}

	/**
	 * Showing sets VISIBLE before the animation starts; hiding sets GONE only in
	 * onAnimationCompleted, so the view stays drawn while it animates out.
	 */
	private void showImgPickADesign(boolean show) {
		if (show) {
			imgPickADesign.setVisibility(View.VISIBLE);
			imgPickADesign.startAnimation(showPickADesign);
		} else
			imgPickADesign.startAnimation(hidePickADesign);
	}

	/**
	 * Positions and styles are refreshed only when showing, from the canvas size at that moment.
	 */
	private void showEditText(boolean bShow) {
		if (bShow)
			updateEditText();

		editTextTop.setVisibility(bShow ? View.VISIBLE : View.GONE);
		editTextMiddle.setVisibility(bShow ? View.VISIBLE : View.GONE);
		editTextBottom.setVisibility(bShow ? View.VISIBLE : View.GONE);
	}

	private void showUndoButton(boolean show) {
		if (show) {
			btnUndoOverLay.setVisibility(View.VISIBLE);
			btnUndoOverLay.startAnimation(animshowUndo);
		} else
			btnUndoOverLay.startAnimation(animhideUndo);
	}

	private void showWriteMessageTitle(boolean show) {
		if (show) {
			titleTextContainer.setVisibility(View.VISIBLE);
			imgWriteSomething.setVisibility(View.VISIBLE);
			titleTextContainer.startAnimation(showWriteSomething);
		} else {
			titleTextContainer.startAnimation(hideWriteSomething);
		}
	}

	/**
	 * One dialog is created on first use and reused; it has no title and cannot be cancelled by
	 * the user. Dismissing checks isShowing first, so repeated hides do nothing.
	 */
	private void showSpinnerDlg(boolean show, String message) {
		if (message == "")
			message = "Loading...";

		if (pdlgSpinner == null) {
			pdlgSpinner = new ProgressDialog(this);
			pdlgSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
			pdlgSpinner.setCancelable(false);
		}

		if (show) {
			pdlgSpinner.setMessage(message);
			pdlgSpinner.show();
		} else {
			if (pdlgSpinner.isShowing())
				pdlgSpinner.dismiss();
		}
	}

	/**
	 * Renders the photo, frame, overlays and three messages into a fixed 960x480 bitmap and writes
	 * it as a JPEG at quality 100. It returns the private file name, or "" when the canvas has no
	 * images or writing fails.
	 */
	private String saveComposition() {
		String tmpPhotoPath = "";
		photoCompositeSnapshot = null;
		ArrayList<ImageObject> arrCanvasImages = canvasLayer.getImages();

		if (arrCanvasImages.size() > 0) {
			Card activeCard = (Card) listCardAdapter.getItem(listCardAdapter.getActiveIndex());

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inPurgeable = true;

			// creating empty bitmap of defined dimentions
			photoCompositeSnapshot = Bitmap.createBitmap(
					960, 480,
					Bitmap.Config.ARGB_8888);

			// The snapshot size held here sets the canvas bounds and the scale factors below.
			options.outWidth = photoCompositeSnapshot.getWidth();
			options.outHeight = photoCompositeSnapshot.getHeight();

			Canvas tmpCanvas = new Canvas(photoCompositeSnapshot);

			options.inSampleSize = 1;
			options.inJustDecodeBounds = false;

			// Canvas Bounds
			Rect canvasBounds = new Rect(0, 0, options.outWidth, options.outHeight);

			// Scaling Canvas
			ViewGroup.LayoutParams params = layoutCanvas.getLayoutParams();

			// Canvas pixels to snapshot pixels; a 480x240 canvas gives 2.0 on both axes.
			float scaleX = (float) options.outWidth / (float) params.width;
			float scaleY = (float) options.outHeight / (float) params.height;

			// Image 0 is drawn first, as the photo, so the frame covers its edges.
			ImageObject photo = arrCanvasImages.get(0);
			Bitmap bmpPhoto = ((BitmapDrawable) photo.getDrawable()).getBitmap();

			// The photo's current bounds on the canvas; createMatrix scales them into snapshot
			// space.
			Rect rectPhotoBounds = new Rect(Math.round(photo.getMinX()), 
					Math.round(photo.getMinY()),
					Math.round(photo.getMaxX()), 
					Math.round(photo.getMaxY())); 

			Matrix matrixPhoto = createMatrix(
					new Rect(0, 0, bmpPhoto.getWidth(), bmpPhoto.getHeight()),
					rectPhotoBounds, scaleX, scaleY, photo.getAngle());

			tmpCanvas.drawBitmap(bmpPhoto, matrixPhoto, null);

			// drawing card frame (not normalized)
			Bitmap imageFrame = ((BitmapDrawable) arrCanvasImages.get(1)
					.getDrawable()).getBitmap();

			// The frame is stretched over the whole snapshot whatever its own size.
			Rect rectFrame = new Rect(0, 0,
					photoCompositeSnapshot.getWidth(),
					photoCompositeSnapshot.getHeight());

			tmpCanvas.drawBitmap(imageFrame, null, rectFrame, null);

			// Overlays come from index 2 onward in list order, so later ones draw on top; null
			// entries are skipped.
			for (int n = 2; n < arrCanvasImages.size(); n++) {
				ImageObject overlay = arrCanvasImages.get(n);
				if (overlay != null) {
					Bitmap bmpOverlay = ((BitmapDrawable) overlay
							.getDrawable()).getBitmap();
					Rect rectBounds = new Rect(
							Math.round(overlay.getMinX()), 
							Math.round(overlay.getMinY()), 
							Math.round(overlay.getMaxX()), 
							Math.round(overlay.getMaxY()));

					Matrix matrixOverlay = createMatrix(new Rect(0, 0, 
							bmpOverlay.getWidth(), bmpOverlay.getHeight()),
							rectBounds, scaleX, scaleY, overlay.getAngle());

					tmpCanvas.drawBitmap(bmpOverlay, matrixOverlay, null);
				}

			}

			// Messages are drawn last, over every image. Each origin comes from the editor's hit
			// rectangle in its container plus compound padding.
			Rect rectMessage = new Rect(); 
			float nXOrigin = 0;
			float nYOrigin = 0;
			int nMaxWidth = 0;
			
			editTextTop.getHitRect(rectMessage);
			nXOrigin = rectMessage.left;
			nYOrigin = rectMessage.top + editTextTop.getCompoundPaddingTop();
			// The card rectangle width minus the scaled side padding; a width of 400 with paddings
			// 10+10 and scaleX 2 gives 400-40 = 360.
			nMaxWidth = Math.round(activeCard.topCardMessage.getMessagePos().width() -
					(editTextTop.getCompoundPaddingRight() + editTextTop.getCompoundPaddingLeft()) * scaleX); 
				
			drawCardMessageToCanvas(
					editTextTop.getText().toString(), 
					 nXOrigin, nYOrigin, tmpCanvas,
					 activeCard.topCardMessage, scaleX, scaleY, nMaxWidth);

			editTextMiddle.getHitRect(rectMessage);
			nXOrigin = rectMessage.left + editTextMiddle.getCompoundPaddingLeft();
			nYOrigin = rectMessage.top + editTextMiddle.getCompoundPaddingTop();
			nMaxWidth = Math.round(activeCard.middleCardMessage.getMessagePos().width() -
					(editTextMiddle.getCompoundPaddingRight() + editTextMiddle.getCompoundPaddingLeft()) * scaleX); 
			drawCardMessageToCanvas(
					editTextMiddle.getText().toString(), 
					 nXOrigin, nYOrigin, tmpCanvas,
					 activeCard.middleCardMessage, scaleX, scaleY, nMaxWidth);
			
			editTextBottom.getHitRect(rectMessage);
			nXOrigin = rectMessage.left + editTextBottom.getCompoundPaddingLeft();
			nYOrigin = rectMessage.top + editTextBottom.getCompoundPaddingTop();
			nMaxWidth = Math.round(activeCard.bottomCardMessage.getMessagePos().width() -
					(editTextBottom.getCompoundPaddingRight() + editTextBottom.getCompoundPaddingLeft()) * scaleX); 
			drawCardMessageToCanvas(
					editTextBottom.getText().toString(), 
					 nXOrigin, nYOrigin, tmpCanvas,
					 activeCard.bottomCardMessage, scaleX, scaleY, nMaxWidth);

			tmpCanvas.save();
		}

		if (photoCompositeSnapshot != null) {
			// Written to the app's private storage; MODE_PRIVATE replaces an earlier file of the
			// same name.
			tmpPhotoPath = getResources().getString(R.string.tmp_photo_path);
			try {
				FileOutputStream output = openFileOutput(tmpPhotoPath,
						Context.MODE_PRIVATE);

				photoCompositeSnapshot.compress(Bitmap.CompressFormat.JPEG,
						100, output);
				output.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return "";
			} catch (IOException e) {
				e.printStackTrace();
				return "";
			}

			// Recycling after the write frees the bitmap's pixel memory before the next activity
			// starts.
			photoCompositeSnapshot.recycle();
			photoCompositeSnapshot = null;
		}

		return tmpPhotoPath;
	}

	/**
	 * Draws the text in centred lines on the snapshot canvas. One breakText call on the whole text
	 * sets the characters per line, and that count is reused for every line. Each chunk is then
	 * cut back to its first newline or, when it ends inside a word, to its last space. With 10 per
	 * line, "Happy Father's Day" draws "Happy" (cut at the space), then " Father's " (it ends on a
	 * space, so it is kept), then "Day".
	 */
	private void drawCardMessageToCanvas(String text, float xOrigin, float yOrigin, Canvas canvas, CardMessage cardmessage, float scaleX, float scaleY, int nMaxWidth) {
		int nPosStart = 0;
		int nPosEnd = 0;

		// An empty message draws nothing.
		if (text.length()==0)
			return;

		Paint paint= new Paint(Paint.ANTI_ALIAS_FLAG);
		float maxWidth = nMaxWidth;
		// Lines are centred on the message rectangle's left plus half the width, using
		// Align.CENTER; a left of 100 with a width of 360 gives x = 280.
		float xTextPos = cardmessage.getMessagePos().left + Math.round(maxWidth / 2);

		// The first baseline is the scaled origin plus half the scaled font size, and each later
		// line adds the scaled font size. A yOrigin of 50 with scaleY 2 and font 30 gives 130,
		// then 190.
		float yTextPos = (yOrigin * scaleY) + (cardmessage.getFontSize()*scaleY) / 2;

		// Text is drawn at the card's own font size, while the line step uses the size scaled by
		// scaleY.
		paint.setTextSize(cardmessage.getFontSize());
		// The typeface is loaded from assets/fonts/ plus the card's font name on each call.
		paint.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/"	+ cardmessage.getFontName()));
		paint.setColor(cardmessage.getFontColor());
		paint.setTextAlign(Paint.Align.CENTER);

		String strTmp;
		char[] chars = text.toCharArray();
		int nTextPerLine = paint.breakText(chars, 0, chars.length, maxWidth, null);
		
		// Runs until the last drawn chunk ends at the final character.
		while (nPosEnd < chars.length) {
			// calculate the next position
			// max characters for this line
			nPosEnd = nPosStart + nTextPerLine;

			// Once no newline is left, the last chunk takes whatever remains, with no word handling.
			if (nPosEnd >= chars.length && text.indexOf('\n', nPosStart) < 0) {
				nPosEnd = chars.length;
				strTmp = text.substring(nPosStart, nPosEnd);
				
			} else {
				nPosEnd = Math.min(nPosEnd, chars.length);
				strTmp = text.substring(nPosStart, nPosEnd);
				// look for a new line character in this line
				int nIdxBreakLine = strTmp.indexOf('\n');
				// The chunk ends just after its first newline, and the next line starts there. The
				// newline is removed before drawing.
				if (nIdxBreakLine > -1) {
					// break the line at the new line character
					strTmp = strTmp.substring(0,
							nIdxBreakLine + 1);
					nPosEnd = nPosStart + strTmp.length();
					strTmp = strTmp.replace("\n", "");

				} else {
					if (strTmp.toCharArray()[strTmp.length() - 1] != ' ') {
						// line ends inside a word: break at the last space
						int nIdxSpace = strTmp.lastIndexOf(' ');

						// A space at index 0, or no space at all, leaves the chunk whole, so a
						// word longer than one line is split mid-word.
						if (nIdxSpace > 0) {
							strTmp = strTmp.substring(0,
									nIdxSpace);
							nPosEnd = nPosStart + strTmp.length();
						}
					}
				}
			}

			canvas.drawText(strTmp, xTextPos, yTextPos, paint);

			// set the next print line
			nPosStart = nPosEnd;
			yTextPos += cardmessage.getFontSize()*scaleY;
		}
	}
	
	
	/**
	 * Maps the whole bitmap onto the target rectangle after scaling that rectangle into snapshot
	 * space; FILL stretches the bitmap without keeping its aspect. With scale 2, a target of
	 * (10,20,110,70) becomes (20,40,220,140).
	 */
	private Matrix createMatrix(Rect srcRect, Rect trgRect, float scaleX,
			float scaleY, float angle) {
		Matrix matrix = new Matrix();
		RectF rectfSrc = new RectF(srcRect);
		RectF rectfTrg = new RectF(trgRect);

		// scalling the element rect to canvas rect
		rectfTrg.left *= scaleX;
		rectfTrg.top *= scaleY;
		rectfTrg.right *= scaleX;
		rectfTrg.bottom *= scaleY;

		matrix.setRectToRect(rectfSrc, rectfTrg, Matrix.ScaleToFit.FILL);

		// The angle is converted from radians to degrees, so pi/2 gives 90. preRotate turns the
		// bitmap about its own centre before the rectangle mapping.
		if (angle != 0) {
			float degrees = (180f * angle / 3.141592653589793f);
			matrix.preRotate(degrees, rectfSrc.centerX(), rectfSrc.centerY());
		}

		return matrix;
	}

	private void onCancelComposition() {
		// Yes ends the activity with RESULT_CANCELED; No only closes the dialog, and
		// setCancelable(false) keeps Back or an outside tap from closing it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				"Your data will be lost.  Are you sure you want to continue?")
				.setCancelable(false).setTitle("Pick a New Photo");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				cancelActivity();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/***********************************
	 * 
	 * Animation 
	 * 
	 *****************************************/

	private Animation animhideUndo;
	/**
	 * Each animation is loaded once in initAnimations and reused; each is bound to one
	 * AnimationHandler holding its target view and id.
	 */
	private Animation animshowUndo;
	private Animation hidePickADesign;
	private Animation showPickADesign;
	private Animation hideWriteSomething;
	private Animation showWriteSomething;
	private Animation hideListView;
	private Animation showListView;
	private Animation slideButtonToLeft;
	private Animation slideButtonToRight;
	private Animation slideCanvasToLeft;
	private Animation slideCanvasToRight;
	private Animation scaleCanvasUp;
	private Animation scaleCanvasDown;
	private Animation pushOverlayListDown;
	private Animation pushOverlayListUp;
	private Animation pushCardListUp;
	private Animation pushCardListDown;
	private Animation showAddStuffTitle;
	private Animation hideAddStuffTitle;
	private Animation slideDown;
	private Animation slideUp;

	private void clearAnimations() {
		hidePickADesign.setAnimationListener(null);
		hidePickADesign = null;
	}

	/**
	 * Shared animation resources such as hide_to_top and push_up still get separate Animation
	 * objects, because each one carries its own handler, target and id.
	 */
	private void initAnimations() {
		hidePickADesign = AnimationUtils.loadAnimation(this,
				R.anim.hide_to_top);
		hidePickADesign.setAnimationListener(new AnimationHandler(this,
				imgPickADesign, idAnimHidePickADesign));

		showPickADesign = AnimationUtils.loadAnimation(this,
				R.anim.show_from_top);
		showPickADesign.setAnimationListener(new AnimationHandler(this,
				imgPickADesign, idAnimShowPickADesign));

		hideWriteSomething = AnimationUtils.loadAnimation(this,
				R.anim.hide_to_top);
		hideWriteSomething.setAnimationListener(new AnimationHandler(this,
				imgWriteSomething, idAnimHideWriteSomething));

		showWriteSomething = AnimationUtils.loadAnimation(this,
				R.anim.show_from_top);
		showWriteSomething.setAnimationListener(new AnimationHandler(this,
				imgWriteSomething, idAnimShowWriteSomething));

		animhideUndo = AnimationUtils.loadAnimation(this, R.anim.hide_right);
		animhideUndo.setAnimationListener(new AnimationHandler(this,
				btnUndoOverLay, idAnimHideUndo));

		animshowUndo = AnimationUtils.loadAnimation(this, R.anim.show_left);
		animshowUndo.setAnimationListener(new AnimationHandler(this,
				btnUndoOverLay, idAnimShowUndo));

		hideListView = AnimationUtils.loadAnimation(this, R.anim.hide_left);
		hideListView.setAnimationListener(new AnimationHandler(this, panelLeft,
				idAnimHideListView));

		showListView = AnimationUtils.loadAnimation(this, R.anim.show_right);
		showListView.setAnimationListener(new AnimationHandler(this, panelLeft,
				idAnimShowListView));

		slideCanvasToLeft = AnimationUtils.loadAnimation(this, R.anim.dock_left);
		slideCanvasToLeft.setAnimationListener(new AnimationHandler(this, layoutCanvas, idAnimSlideCanvasToLeft));

		slideCanvasToRight = AnimationUtils.loadAnimation(this, R.anim.dock_right);
		slideCanvasToRight.setAnimationListener(new AnimationHandler(this, layoutCanvas, idAnimSlideCanvasToRight));

		scaleCanvasUp = AnimationUtils.loadAnimation(this, R.anim.scale_up);
		scaleCanvasUp.setAnimationListener(new AnimationHandler(this, layoutCanvas, idAnimScaleCanvasUp));

		scaleCanvasDown = AnimationUtils
				.loadAnimation(this, R.anim.scale_down);
		scaleCanvasDown.setAnimationListener(new AnimationHandler(this,
				layoutCanvas, idAnimScaleCanvasDown));

		pushOverlayListDown = AnimationUtils.loadAnimation(this,
				R.anim.push_down);
		pushOverlayListDown.setAnimationListener(new AnimationHandler(this,
				listOverlay, idAnimOverlayListDown));

		pushOverlayListUp = AnimationUtils.loadAnimation(this, R.anim.push_up);
		pushOverlayListUp.setAnimationListener(new AnimationHandler(this,
				listOverlay, idAnimOverlayListUp));

		pushCardListUp = AnimationUtils.loadAnimation(this, R.anim.push_up);
		pushCardListUp.setAnimationListener(new AnimationHandler(this,
				listCard, idAnimCardListUp));

		pushCardListDown = AnimationUtils.loadAnimation(this, R.anim.push_down);
		pushCardListDown.setAnimationListener(new AnimationHandler(this,
				listCard, idAnimCardListDown));

		showAddStuffTitle = AnimationUtils.loadAnimation(this, R.anim.push_left);
		showAddStuffTitle.setAnimationListener(new AnimationHandler(this,
				imgAddStuffListTitle, idAnimAddStuffTitleShow));

		hideAddStuffTitle = AnimationUtils
				.loadAnimation(this, R.anim.push_right);
		hideAddStuffTitle.setAnimationListener(new AnimationHandler(this,
				imgAddStuffListTitle, idAnimAddStuffTitleHide));
		
		slideDown =  AnimationUtils
				.loadAnimation(this, R.anim.slide_down);
		// slideDown and slideUp use id 0, which no case in either callback switch handles.
		slideDown.setAnimationListener(new AnimationHandler(this,
				btnRight, 0));
		slideUp =  AnimationUtils
				.loadAnimation(this, R.anim.slide_up);
		slideUp.setAnimationListener(new AnimationHandler(this,
				btnRight, 0));
		
		slideButtonToLeft = AnimationUtils.loadAnimation(this, R.anim.slide_left);
		slideButtonToLeft.setAnimationListener(new AnimationHandler(this,
				btnLeft, idAnimSlideLeftBtnToLeft));

		slideButtonToRight = AnimationUtils.loadAnimation(this, R.anim.slide_right);
		slideButtonToRight.setAnimationListener(new AnimationHandler(this,
				btnLeft, idAnimSlideLeftBtnToRight));

	}

	/**
	 * Hide animations set GONE here, after they play, because a view made GONE first would vanish
	 * at once. Chained list changes also continue from here.
	 */
	@Override
	public void onAnimationCompleted(View view, int animationID) {
		switch (animationID) {

		case idAnimHidePickADesign:
			imgPickADesign.setVisibility(View.GONE);
			break;

		case idAnimShowWriteSomething:
			break;

		case idAnimHideWriteSomething:
			titleTextContainer.setVisibility(View.GONE);
			imgWriteSomething.setVisibility(View.GONE);
			break;

		case idAnimHideUndo:
			btnUndoOverLay.setVisibility(View.GONE);
			break;

		case idAnimSlideLeftBtnToRight:
			slideButtonToRight_onAnimationCompleted(view, animationID);
			break;

		case idAnimHideListView:
			listOverlay.setVisibility(View.GONE);
			panelLeft.setVisibility(View.GONE);
			break;
		case idAnimOverlayListUp:
			pushOverlayListUp_onAnimationCompleted(view, animationID);
			break;
		case idAnimOverlayListDown:
			pushOverlayListDown_onAnimationCompleted(view, animationID);
			break;
		case idAnimCardListDown:
			pushCardListDown_onAnimationCompleted(view, animationID);
			break;
		case idAnimCardListUp:
			pushCardListUp_onAnimationCompleted(view, animationID);
			break;
		case idAnimAddStuffTitleShow:
			showAddStuffTitle_onAnimationCompleted(view, animationID);
			break;
		case idAnimAddStuffTitleHide:
			hideAddStuffTitle_onAnimationCompleted(view, animationID);
			break;
		default:
			break;
		}
	}

	/**
	 * The new margins and alignment for slides are applied when the animation starts.
	 */
	@Override
	public void onAnimationStart(View view, int animationID) {
		switch (animationID) {

		case idAnimSlideLeftBtnToLeft:
			slideButtonToLeft_onAnimationStart(view, animationID);

			break;
		case idAnimSlideCanvasToLeft:
			slideCanvasToLeft_onAnimationStart(view, animationID);

			break;
		case idAnimSlideCanvasToRight:
			slideCanvasToRight_onAnimationStart(view, animationID);
			break;

		}
	}

	/**
	 * Shows the editors as the canvas starts moving left, docks it to the parent's left edge with
	 * margins of 85 and 80, and reapplies the scaled size.
	 */
	private void slideCanvasToLeft_onAnimationStart(View view, int animationID) {
		showEditText(true);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutCanvas
				.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

		params.leftMargin = 85;
		params.bottomMargin = 80;

		params.height = (int) Math.round(canvasHeight * ANIM_SCALE);
		params.width = (int) Math.round(canvasWidth * ANIM_SCALE);

		layoutCanvas.setLayoutParams(params);
	}

	/**
	 * Passing 0 removes the ALIGN_PARENT_LEFT rule, and a left margin of 225 puts the canvas back
	 * in its ADDSTUFF place; the size is left as is.
	 */
	private void slideCanvasToRight_onAnimationStart(View view, int animationID) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutCanvas
				.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);

		params.leftMargin = 225;
		params.bottomMargin = 80;
		layoutCanvas.setLayoutParams(params);
	}

	/**
	 * Going to ADDMESSAGE, the left button is docked left at the start of its slide; going back,
	 * slideButtonToRight_onAnimationCompleted moves it only after the slide ends.
	 */
	private void slideButtonToLeft_onAnimationStart(View view, int animationID) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnLeft
				.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		params.leftMargin = 70;
		btnLeft.setLayoutParams(params);
	}

	private void slideButtonToRight_onAnimationCompleted(View view,
			int animationID) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnLeft
				.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		params.leftMargin = 230;
		btnLeft.setLayoutParams(params);

	}

	/**
	 * Continues the NEWPHOTO to ADDSTUFF change: the card list hides, the overlay list is made
	 * visible and slides down, and the add-stuff title animates in.
	 */
	private void pushCardListUp_onAnimationCompleted(View view, int animationID) {
		if (listCard.getVisibility() == View.VISIBLE)
			listCard.setVisibility(View.GONE);

		if (listOverlay.getVisibility() != View.VISIBLE) {
			listOverlay.startAnimation(pushOverlayListDown);
			listOverlay.setVisibility(View.VISIBLE);
		}

		if (imgAddStuffListTitle.getVisibility() != View.VISIBLE)
			imgAddStuffListTitle.startAnimation(showAddStuffTitle);
	}

	private void pushCardListDown_onAnimationCompleted(View view,
			int animationID) {
		if (listCard.getVisibility() != View.VISIBLE)
			listCard.setVisibility(View.VISIBLE);
	}

	private void pushOverlayListDown_onAnimationCompleted(View view,
			int animationID) {
		if (listOverlay.getVisibility() != View.VISIBLE)
			listOverlay.setVisibility(View.VISIBLE);
	}

	/**
	 * Continues the ADDSTUFF to NEWPHOTO change: the overlay list hides, the title animates out,
	 * and the card list slides back down.
	 */
	private void pushOverlayListUp_onAnimationCompleted(View view,
			int animationID) {
		if (listOverlay.getVisibility() == View.VISIBLE)
			listOverlay.setVisibility(View.GONE);

		if (imgAddStuffListTitle.getVisibility() == View.VISIBLE)
			imgAddStuffListTitle.startAnimation(hideAddStuffTitle);

		if (listCard.getVisibility() != View.VISIBLE)
			listCard.startAnimation(pushCardListDown);
	}

	

	/**
	 * The title becomes VISIBLE only when its show animation ends.
	 */
	private void showAddStuffTitle_onAnimationCompleted(View view,
			int animationID) {
		if (imgAddStuffListTitle.getVisibility() != View.VISIBLE)
			imgAddStuffListTitle.setVisibility(View.VISIBLE);
	}

	private void hideAddStuffTitle_onAnimationCompleted(View view,
			int animationID) {
		if (imgAddStuffListTitle.getVisibility() == View.VISIBLE)
			imgAddStuffListTitle.setVisibility(View.GONE);
	}

	/**
	 * Orientation decides which display side counts as width; an 800x480 display gives 800x480 in
	 * landscape and 480x800 in portrait.
	 */
	private void getMetrics() {
		Resources res = getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();

		screenWidth = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(
				metrics.widthPixels, metrics.heightPixels) : Math.min(
				metrics.widthPixels, metrics.heightPixels);
		screenHeight = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.min(
				metrics.widthPixels, metrics.heightPixels) : Math.max(
				metrics.widthPixels, metrics.heightPixels);

	}
}
