/*
 * Shows a rotating banner of promoted games. The first FeatureView built with the two-argument
 * constructor starts a background fetch (getFeature, then FetchManager.connect) that appends the
 * returned apps to a static list shared by all instances. Later views reuse that list at once.
 * resetFeature shows the entry at mfeatureIndex (name, text, link, icon), advances the index and
 * posts itself again after 10 seconds while the view is attached. A tap reports the shown uri
 * through SetClickTask and opens it with ACTION_VIEW. Icons load through GetFeatureImageTask and
 * are cached on external storage when it is mounted.
 */
package com.dorlalio.featuregame;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FeatureView extends RelativeLayout {

	/**
	 * Message code for the 10-second rotation timer handled by mRefreshHandler.
	 */
	public static final int HANDLER_REFRESH = 0x2711;
	/**
	 * Message code posted once, after the first fetch returns at least one game.
	 */
	private static final int HANDLER_RESET_FEATURE = 0x2710;
	private ImageView mFeatureImage = null;
	private TextView mFeatureGameText = null;
	private TextView mFeatureContextText = null;
	private Intent mFeatureIntent = null;
	private RelativeLayout mFeatureBackground = null;
	private GetFeatureTask mGetFeatureTask = null;
	/**
	 * Static, so only one fetch runs per process: a fetch that fails or returns no games is not
	 * repeated by later views.
	 */
	private static boolean hasFirstRequest = false;
	/**
	 * Synchronized because the fetch thread appends to it while the UI thread reads it in
	 * resetFeature.
	 */
	private static List<Featuregame.App> featuregames = Collections.synchronizedList(new ArrayList<Featuregame.App>());
	private Context mContext;
	/**
	 * Bytes of the last downloaded icon, written on the image task's background thread and decoded
	 * in its onProgressUpdate.
	 */
	private byte[] image = null;
	/**
	 * Index of the next entry to show. A value above zero also tells onAttachedToWindow that an
	 * entry has been shown.
	 */
	public int mfeatureIndex = 0;
	
	Handler mRefreshHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		if (msg.what == HANDLER_REFRESH) {
    			resetFeature();
            }
        }
    };
	/**
	 * Resource ids are resolved by name through the host package's R classes, using the package
	 * name cached by DorlaLioSettings.
	 */
	public FeatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(ResourceFileManager.getResourceId(DorlaLioSettings.getInstance(this.getContext()).mPackageName,"layout","hm_featrueview_layout"), this);
		
		mFeatureBackground = findViewById(ResourceFileManager.getResourceId(DorlaLioSettings.getInstance(this.getContext()).mPackageName,"id","featurebar"));
		mFeatureImage = findViewById(ResourceFileManager.getResourceId(DorlaLioSettings.getInstance(this.getContext()).mPackageName,"id","feature_image"));
		mFeatureGameText = findViewById(ResourceFileManager.getResourceId(DorlaLioSettings.getInstance(this.getContext()).mPackageName,"id","feature_gamename"));
		mFeatureContextText = findViewById(ResourceFileManager.getResourceId(DorlaLioSettings.getInstance(mContext).mPackageName,"id","feature_text"));
		
		/*	gone it first, it is will show when it recive message */
		mFeatureBackground.setVisibility(View.GONE);
		mFeatureImage.setVisibility(View.GONE);
		
		mFeatureBackground.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// mFeatureIntent is only ever created with parsed data, so getData() is non-null
				// here. The click report runs in the background while the activity starts at once.
				if ( mFeatureIntent  != null ) {
					SetClickTask setClickTask = new SetClickTask();
					setClickTask.execute(mFeatureIntent.getData().toString());
					
					mContext.startActivity(mFeatureIntent);
				}
			}
		});
		
		// Only the first instance fetches. Later ones display from the shared list straight away
		// when it already holds entries.
		if ( hasFirstRequest == false ) {
			hasFirstRequest = true;
			mGetFeatureTask = new GetFeatureTask();
			mGetFeatureTask.execute();
		} else {
			if ( featuregames.size() > 0 ) {
				resetFeature();
			}
		}
		
	}
	
	/**
	 * Only mContext is set here; no layout is inflated, so the methods that touch
	 * mFeatureBackground need the two-argument constructor.
	 */
	public FeatureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}
	
	public void show() {
		mFeatureBackground.setVisibility(View.VISIBLE);
	}
	
	public void hide() {
		// INVISIBLE keeps the banner's layout space, unlike gone().
		mFeatureBackground.setVisibility(View.INVISIBLE);
	}
	
	public void gone() {
		mFeatureBackground.setVisibility(View.GONE);
	}
	
	public void setBackgroundColor(int color) {
		mFeatureBackground.setBackgroundColor(color);
	}
	
	/**
	 * \brief	get the message
	 */
	private Handler mDMHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		
    		// Reached from GetFeatureTask.onPostExecute, so the shared list has at least one entry
    		// when resetFeature runs.
    		if (msg.what == HANDLER_RESET_FEATURE ) {
                resetFeature();
            }
        }
    };
    
	/**
	 * Runs getFeature off the UI thread and, on success, triggers the first display through
	 * mDMHandler.
	 */
	private class GetFeatureTask extends AsyncTask<Integer, String, Boolean> {

		@Override
		public void onPreExecute() {
			
		}
		
		@Override
		protected Boolean doInBackground(Integer... params) {
			return getFeature();
		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			// getFeature returns a primitive boolean, so the boxed result is never null here.
			if ( result == true ) {
				Message message = new Message();
				
				message.what = HANDLER_RESET_FEATURE;
				
				mDMHandler.sendMessage(message);
			}
		}
	}
	
	/**
	 * Loads one icon by uri, reading the external-storage cache first and falling back to the
	 * network, then shows it through onProgressUpdate on the UI thread.
	 */
	private class GetFeatureImageTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		public void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				/*  if true, get from sdcard first */
				String uri = params[0];
				String path;
				
				if ( SDCardUtils.hasSDCard() ) {
					// The cache file name is Base64.encode of the uri's bytes, so the same icon
					// uri finds the same file on later runs.
					path = new String(Base64.encode(uri.getBytes()));
					
					if ( SDCardUtils.checkFileExits(path) ) {
						image = SDCardUtils.getFile(path);
					} else {

						image = FetchManager.getImageFromNet(uri);
						if ( image != null ) {
							// Only a successful download is written to the cache; a failed one
							// leaves no file, so the next load tries the network again.
							SDCardUtils.saveFile(path, image);
						}
					}
					
					if ( image != null ) {
						// publishProgress hands the display to onProgressUpdate, which runs on the
						// UI thread where the ImageView may be touched.
						publishProgress(1);
						return true;
					} else {
						return false;
					}

				} else {
					/*  if false, get from network and do not write to sdcard */
					image = FetchManager.getImageFromNet(uri);
					if ( image != null ) {
						publishProgress(1);
						return true;
					} else {
						return false;
					}
				}
			} catch (Exception e) {
				// Any read, download or write error ends the task with false, and the previous
				// icon stays shown.
				e.printStackTrace();
			}
			
			return false;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			if ( image != null ) {
			
				Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
				
				mFeatureImage.setImageBitmap(bitmap);
				mFeatureImage.setVisibility(View.VISIBLE);
			
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
		}
	}
	
	/**
	 * Appends every returned app to the shared list. Returns true only when at least one arrived;
	 * a null response, zero games or any exception gives false.
	 */
	private boolean getFeature() {
		try {
			Featuregame.FeatrueGameResponse response = FetchManager.connect(DorlaLioSettings.getInstance(mContext).getRequest());
			
			if ( response != null ) {
				if ( response.getGamesCount() > 0) {
					for ( int i = 0; i < response.getGamesCount(); i++ ) {
						featuregames.add(response.getGamesList().get(i));
					}
					
					return true;
				} else {
					return false;
				}
			}
			
			return false;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Wraps the index before reading: with 3 entries it shows 0, 1, 2, then resets 3 to 0. The
	 * list must be non-empty, or get(0) throws; both callers ensure this, and the list only grows.
	 */
	private void resetFeature() {
		if ( mfeatureIndex >= featuregames.size() ) {
			mfeatureIndex = 0;
		}
		
		Featuregame.App featuregame = featuregames.get(mfeatureIndex);
		mfeatureIndex++;
		
		
		
		if ( featuregame != null ) {
			
			// A field the entry lacks leaves the previous entry's text on screen.
			if ( featuregame.hasGamename() ) {
				mFeatureGameText.setText(featuregame.getGamename());
			}
			
			if ( featuregame.hasText() ) {
				mFeatureContextText.setText(featuregame.getText());
			}
			
			// An entry without a uri leaves no intent, so a tap on it does nothing.
			mFeatureIntent = null;
			if ( featuregame.hasUri() ) {
				mFeatureIntent = new Intent(Intent.ACTION_VIEW);
				mFeatureIntent.setData(Uri.parse(featuregame.getUri()));
			}
			
			mFeatureBackground.setVisibility(View.VISIBLE);
		
			// The icon loads asynchronously, so the previous icon stays visible until the new one
			// arrives. An entry without an icon uri keeps it too.
			if ( featuregame.hasIconuri() ) {
				GetFeatureImageTask getFeatureImageTask = new GetFeatureImageTask();
				getFeatureImageTask.execute(featuregame.getIconuri());
			}
			
		} 
		
		// Queued only while the view is on a window, so a closed screen stops the rotation;
		// onAttachedToWindow() starts it again.
		if ( isAttachedToWindow() ) {
			// 10 * 1000 ms = 10 seconds per entry.
			mRefreshHandler.sendEmptyMessageDelayed(HANDLER_REFRESH, 10 * 1000);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// When resetFeature ran from the constructor before attachment, no timer was posted, so
		// this starts one. The hasMessages check prevents two timers running at once.
		if ( mfeatureIndex > 0 && !mRefreshHandler.hasMessages(HANDLER_REFRESH) ) {
			mRefreshHandler.sendEmptyMessageDelayed(HANDLER_REFRESH, 10 * 1000);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Dropping the pending refresh stops the rotation so no update is queued for a detached
		// view.
		mRefreshHandler.removeMessages(HANDLER_REFRESH);
		super.onDetachedFromWindow();
	}
	
	/**
	 * Sends the click report off the UI thread; its result is ignored.
	 */
	private class SetClickTask extends AsyncTask<String, String, Boolean> {

		@Override
		public void onPreExecute() {
			
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			return setClick(params[0]);
		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(Boolean result) {
		}
	}
	
	/**
	 * Reports a click with the host package name and the tapped uri. The server's reply is not
	 * read, and connect catches its own errors, so true means only that no exception reached this
	 * method.
	 */
	private boolean setClick(String clickname) {
		try {
			Featuregame.FeatrueGameClickRequest request = Featuregame.FeatrueGameClickRequest.newBuilder()
			.setPackagename(mContext.getPackageName())
			.setClickname(clickname)
			.build();
			
			FetchManager.connect(request);
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

}
