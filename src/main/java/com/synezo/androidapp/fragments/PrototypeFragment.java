/*
 * Shows a locally stored prototype's index.html in a WebView and overlays two layers on it: a tip
 * layer that fades in and then out by itself, and a controls layer with back and refresh actions.
 * Arguments pick the prototype folder by numeric id or, when the id is -1, by token. File URLs
 * outside that folder get an empty response, and non-file links load in the same WebView. A
 * two-finger tap without movement opens the controls layer, and while either layer is visible the
 * WebView's touches are consumed. Refresh restarts the loading activity with the same arguments
 * and closes this one.
 */
package com.synezo.androidapp.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.synezo.androidapp.JIMApplication;
import com.synezo.androidapp.R;
import com.synezo.androidapp.activities.LoadingActivity;
import com.synezo.androidapp.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

public class PrototypeFragment extends Fragment implements OnClickListener, OnTouchListener {
	
	/**
	 * Milliseconds between the end of the show fade and the start of the hide fade; with both
	 * fades, the tip stays on screen for about 1500 + 2000 + 800 = 4300 ms.
	 */
	private static final int TIP_DURATION = 2000;
	private static final int TIP_HIDE_FADE_DURATION = 800;
	private static final int TIP_SHOW_FADE_DURATION = 1500;
	
	private WebView webview;
	private View rootView;
	
	/**
	 * Set when either of two pointers moves at least five pixels, which turns a two-finger gesture
	 * from a tap into a drag so POINTER_UP won't open the controls.
	 */
	private boolean flagMove = false;
	private long prototypeID;
	private String token;
	private boolean isLiveView;
	
	private Handler handler = new Handler();
	/**
	 * Posted after the show fade ends and removed by dismissTipLayer, so a tip that was tapped
	 * away is not faded out a second time.
	 */
	private Runnable hideTipAnimation = new Runnable() {
		public void run() {
			hideTipLayer();
		}
	};
	Animation fadeShowAnimation;
	Animation fadeHideAnimation;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_prototype, container, false);
		initializeWebView();
		initClickListeners();
		TextView backButton = (TextView)rootView.findViewById(R.id.backText);
		// Relies on initializeWebView having already read prototypeID and token: a token-only
		// prototype shows the exit text, and every other case shows the back text.
		backButton.setText((prototypeID == -1 && token != null) ? R.string.exit_button_text : R.string.back_button_text);
		return rootView;
	}
	
	private void initClickListeners(){
		rootView.findViewById(R.id.controlsLayer).setOnClickListener(this);
		rootView.findViewById(R.id.tipLayer).setOnClickListener(this);
		rootView.findViewById(R.id.backContainer).setOnClickListener(this);
		rootView.findViewById(R.id.refreshContainer).setOnClickListener(this);
	}

	private void initializeWebView() {
		
		webview = (WebView) rootView.findViewById(R.id.webView);
		webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setUserAgentString("Android JIMAPP");
        // setAllowFileAccessFromFileURLs exists only from API 16, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			configureLocalFileAccess();
        }
		
        //Get prototype id or its token
		prototypeID = getArguments().getLong("key_extra_prototype_id", -1);
		token = getArguments().getString("key_extra_token_id");
		isLiveView = getArguments().getBoolean("key_extra_is_live_view", false);
		
		//Get the prototype index.html file
		File prototypeIndex = null;
		// The id wins over the token when both are given; with neither, nothing is loaded and
		// prototypeFolder stays null.
		if (prototypeID != -1){
			prototypeIndex = new File(FileUtils.getPrototypeFolderPath(getActivity().getApplicationContext(), prototypeID), "index.html");
		} else if (token != null) {
			prototypeIndex = new File(FileUtils.getPrototypeFolderPath(getActivity().getApplicationContext(), token), "index.html");
		}
		
		if (prototypeIndex != null && prototypeIndex.exists()){
			webview.loadUrl("file:///" +prototypeIndex.getAbsolutePath());
		} 
		
		final File prototypeFolder = prototypeIndex != null ? prototypeIndex.getParentFile() : null;
		
		webview.setWebViewClient(new WebViewClient() {
		    @Override
		    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		    	// Any file: request whose canonical path lies outside the prototype folder gets an
		    	// empty text/plain body instead of the file; non-file requests fall through to the
		    	// default handling.
		    	if (url != null && url.startsWith("file:") && !isInsideFolder(prototypeFolder, url)){
		    		return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
		    	}
		    	return super.shouldInterceptRequest(view, url);
		    }
		    
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	// Returning true after loading keeps non-file links inside this WebView; file:
		    	// links return false so the WebView loads them itself.
		    	if (url != null && !url.startsWith("file:")){
			    	view.loadUrl(url); // loading the url inside the webview
		    		return true;
		    	} else {
		    		return false;
		    	}
		    }
		});
		
		showTipLayer();
		webview.setOnTouchListener(this);
	}

	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved first. The separator
	 * suffix stops sibling prefixes from matching: base /data/p/12 accepts /data/p/12/img/a.png
	 * but rejects /data/p/123/index.html. A null folder, a URL without a path or an IOException
	 * all count as outside.
	 */
	private static boolean isInsideFolder(File folder, String url) {
		if (folder == null) return false;
		String path = Uri.parse(url).getPath();
		if (path == null) return false;
		try {
			String base = folder.getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@SuppressLint("NewApi")
	private void configureLocalFileAccess() {
		webview.getSettings().setAllowFileAccessFromFileURLs(true);
	}
	
	private void showControlsLayer(){
		View controlsLayer = rootView.findViewById(R.id.controlsLayer);
		controlsLayer.setVisibility(View.VISIBLE);
		controlsLayer.setClickable(true);
	}
	
	private void hideControlsLayer(){
		View controlsLayer = rootView.findViewById(R.id.controlsLayer);
		controlsLayer.setVisibility(View.GONE);
		controlsLayer.setClickable(false);
	}
	
	private void showTipLayer(){
		View tipLayer = rootView.findViewById(R.id.tipLayer);
		tipLayer.setVisibility(View.VISIBLE);
		tipLayer.setClickable(true);
		fadeShowAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeShowAnimation.setDuration(TIP_SHOW_FADE_DURATION); 
		fadeShowAnimation.setFillAfter(true);
		fadeShowAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				View tipLayer = rootView.findViewById(R.id.tipLayer);
				// Skips scheduling the hide when the tip was already dismissed during the fade-in.
				if (tipLayer.getVisibility() == View.VISIBLE){
					handler.postDelayed(hideTipAnimation, TIP_DURATION);
				}
			}
		});
		tipLayer.startAnimation(fadeShowAnimation);
	}
	
	private void hideTipLayer(){
		View tipLayer = rootView.findViewById(R.id.tipLayer);
		
		fadeHideAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeHideAnimation.setDuration(TIP_HIDE_FADE_DURATION);
		fadeHideAnimation.setFillAfter(true);
		tipLayer.startAnimation(fadeHideAnimation);
		fadeHideAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				View tipLayer = rootView.findViewById(R.id.tipLayer);
				// setFillAfter only keeps the layer transparent; hiding it here also stops it from
				// catching clicks.
				tipLayer.setVisibility(View.GONE);
				tipLayer.setClickable(false);
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches are consumed while an overlay is shown
		View tipLayer = rootView.findViewById(R.id.tipLayer);
		if (tipLayer.getVisibility() == View.VISIBLE) return true;
		View controlsLayer = rootView.findViewById(R.id.controlsLayer);
		if (controlsLayer.getVisibility() == View.VISIBLE) return true;
		
		int action = event.getAction();
	    int pointerCount = event.getPointerCount();
	    
		float moveThreshold = 5;

	    // Masking strips the pointer index from POINTER_DOWN and POINTER_UP actions, so the cases
	    // match whichever finger changed.
	    switch (action & MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_POINTER_UP:
	            // pointerCount still includes the lifting finger, so 2 means the first of two
	            // fingers has just gone up.
	            if (pointerCount == 2 && !flagMove) {
	                showControlsLayer();
	                return true;
	            }
	            break;
			
	        case MotionEvent.ACTION_MOVE:
	        	if (pointerCount == 2) {
					// Movement is checked when the batch holds at least one historical sample.
					if (event.getHistorySize() > 0){
						// Compares each pointer's current position with the oldest sample in this
						// batch; either of the first two pointers moving 5 px on one axis marks a
						// move.
						if (Math.abs(event.getX(0) - event.getHistoricalX(0, 0)) >= moveThreshold ||
								Math.abs(event.getY(0) - event.getHistoricalY(0 , 0)) >= moveThreshold){
							flagMove = true;
						} else if (Math.abs(event.getX(1) - event.getHistoricalX(1, 0)) >= moveThreshold ||
								Math.abs(event.getY(1) - event.getHistoricalY(1 , 0)) >= moveThreshold){
							flagMove = true;
						}
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A new finger starts a fresh gesture, clearing any earlier move.
				flagMove = false;
				break;
	    }
		
		return false;
	}
	
	
	
	private void dismissTipLayer(){
		// Acts only before the hide fade has started; once that fade is running, its own end
		// listener hides the layer.
		if (fadeHideAnimation == null || !fadeHideAnimation.isInitialized()){
			// Removing the pending hide stops a fade-out from starting on a layer that is already
			// gone.
			handler.removeCallbacks(hideTipAnimation);
			if (fadeShowAnimation != null){
				fadeShowAnimation.cancel();
			}
			if (fadeHideAnimation != null){
				fadeHideAnimation.cancel();
			}
			View tipLayer = rootView.findViewById(R.id.tipLayer);
			tipLayer.setVisibility(View.GONE);
			tipLayer.setClickable(false);
		}
	}
	
	private void navigateToLoadingActivity() {
		Intent i = new Intent(getActivity(), LoadingActivity.class);
        i.putExtra("key_extra_prototype_id", prototypeID);
        i.putExtra("key_extra_token_id", token);
        i.putExtra("key_extra_is_live_view", isLiveView);
        // The extras mirror this fragment's arguments, plus a flag asking the loading screen to
        // check for an update.
        i.putExtra("key_extra_check_update_pending", true);
        startActivity(i);
        // Finishing here keeps the old prototype screen from staying beneath the reloaded one.
        getActivity().finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.controlsLayer){
			hideControlsLayer();
		} else if (v.getId() == R.id.tipLayer){
			dismissTipLayer();
		} else if (v.getId() == R.id.backContainer){
			getActivity().finish();
		} else if (v.getId() == R.id.refreshContainer){
			// Casts the application to JIMApplication to get its tracker, and logs a refresh event
			// before reloading.
			Tracker t = ((JIMApplication) getActivity().getApplication()).getTracker();
	    	// Build and send an Event.
			t.send(new HitBuilders.EventBuilder()
					.setCategory("internal")
					.setAction("click")
					.setLabel("refresh prototype")
					.build());
			navigateToLoadingActivity();
		}
	} 

}
