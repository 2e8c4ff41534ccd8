/*
 * Shows a downloaded prototype's index.html in a full-screen WebView, found either by prototype id
 * through PrototypeStorage or by token id under the external files directory. A tip layer fades in
 * at start, and a two-finger tap that did not move either finger shows the controls layer. onTouch
 * swallows touches while either layer is visible, and onClick hides the layers or leaves through
 * the back and refresh buttons. Refresh logs an analytics event and reopens
 * LoadingPrototypeActivity with the same ids.
 */
package com.synezo.androidapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.f_2;

import com.google.android.gms.internal.measurement.f1_2;
import com.google.android.gms.internal.measurement.q1_2;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.synezo.androidapp.R;

import d.t_2;

import java.io.File;

import storage.PrototypeStorage;

import ui.PrototypeWebViewClient;
import ui.TipAnimationListener;

/**
 * Activity for viewing the selected prototype in the UI. It uses a WebView to load the index.html file
 * located in the download path of the prototype.
 */
public class ViewPrototypeActivity extends t_2
    implements View.OnClickListener, View.OnTouchListener {
  public final static int defaultFlags = 0;
  /**
   * -1 means no id was passed; onCreate then falls back to tokenId to locate the files.
   */
  public long prototypeId;
  public String tokenId;
  public AlphaAnimation fadeOutAnimation;
  public AlphaAnimation fadeInAnimation;
  /**
   * Cleared when a second pointer goes down and set when two pointers move; a pointer-up shows the
   * controls only while it is still false.
   */
  public boolean zooming = false;

  /**
   * Removed from the handler when the tip is tapped, so it cannot run after the tip has already
   * been hidden.
   */
  public final f_2 hideTipRunnable = new f_2(23, this);
  public final Handler handler = new Handler();

  @Override
  public void onClick(View view) {
    // Taps on the controls or tip layer fall through to the shared hide code at the end; back and
    // refresh return early, and any other id is ignored.
    View controlsLayer;
    if (view.getId() == R.id.controlsLayer) {
      controlsLayer = this.findViewById(R.id.controlsLayer);
    } else {
      FirebaseAnalytics firebaseAnalytics;
      if (view.getId() == R.id.tipLayer) {
        // A tap is ignored while the fade-out is initialized; otherwise the pending hide and both
        // animations are cancelled so the layer can be hidden at once.
        if (fadeOutAnimation != null && fadeOutAnimation.isInitialized()) {
          return;
        }

        this.handler.removeCallbacks(this.hideTipRunnable);
        if (fadeInAnimation != null) {
          fadeInAnimation.cancel();
        }
        if (fadeOutAnimation != null) {
          fadeOutAnimation.cancel();
        }
        controlsLayer = findViewById(R.id.tipLayer);
      } else if (view.getId() == R.id.backContainer) {
        // As the task root there is no activity below to return to, so LoginActivity is started
        // before finishing.
        if (this.isTaskRoot()) {
          Intent main = new Intent(this, LoginActivity.class);
          this.startActivity(main);
          this.finish();
        } else {
          this.finish();
        }

        return;
      } else {
        if (view.getId() != R.id.refreshContainer) {
          return;
        }

        {
          firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        {
          Bundle params = new Bundle();
          params.putString("value", "refreshPrototype");
          f1_2 client = firebaseAnalytics.a;
          client.b(new q1_2(client, (String) null, "internal", params, false));
        }

        // Both ids are passed again so the loading screen can locate the prototype either way
        // before this viewer finishes.
        Intent load = new Intent(this, LoadingPrototypeActivity.class);
        load.putExtra("key_extra_prototype_id", this.prototypeId);
        {
          load.putExtra("key_extra_token_id", this.tokenId);
        }

        this.startActivity(load);
        this.finish();

        return;
      }
    }
    // 8 is View.GONE; making the layer unclickable also stops it taking further taps.
    controlsLayer.setVisibility(8);
    controlsLayer.setClickable(false);
  }

  @Override
  public final void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    // Setting intent extras
    this.prototypeId = this.getIntent().getLongExtra("key_extra_prototype_id", -1);
    this.tokenId = this.getIntent().getStringExtra("key_extra_token_id");

    this.setContentView(R.layout.view_prototype);

    // Set fullscreen option
    FrameLayout prototypeContainerParent = findViewById(R.id.prototype_container);
    {
      prototypeContainerParent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    CookieManager.getInstance();
    CookieManager.setAcceptFileSchemeCookies(true);

    // Setting webview components
    WebView webView = findViewById(R.id.webView);
    {
      WebSettings settings = webView.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setAllowFileAccess(true);
      settings.setUserAgentString("Android JIMAPP");
      settings.setMediaPlaybackRequiresUserGesture(false);
      settings.setAllowFileAccessFromFileURLs(false);
    }

    // Loading webview with prototype content
    File startFile = null;
    {
      boolean prototypeTokenCondition = tokenId != null;

      // The id takes precedence: id 42 with a token set uses the id path, id -1 with token "abc"
      // uses prototype_token_abc/index.html, and with neither set nothing is loaded; a missing
      // index.html also loads nothing.
      if ((long) -1 != prototypeId) {
        File prototypeContainer =
            new File(PrototypeStorage.getPrototypePath(this.getApplicationContext(), this.prototypeId));
        startFile = new File(prototypeContainer, "index.html");

      } else if (prototypeTokenCondition) {
        File prototypeTokenContainer =
            new File(
                this.getApplicationContext().getExternalFilesDir(null)
                    + "/prototype_token_"
                    + this.tokenId);
        startFile = new File(prototypeTokenContainer, "index.html");
      }
    }
    if (startFile != null && startFile.exists()) {
      webView.loadUrl("file:///" + startFile.getAbsolutePath());
    }
    webView.setWebViewClient(new PrototypeWebViewClient());

    View tipLayer = findViewById(R.id.tipLayer);
    {
      // 0 is View.VISIBLE; the tip fades from 0 to 1 over 1500 ms and keeps its final alpha
      // because of fillAfter.
      tipLayer.setVisibility(0);
      tipLayer.setClickable(true);
    }
    {
      this.fadeInAnimation = new AlphaAnimation(0.0F, 1.0F);

      AlphaAnimation anim = this.fadeInAnimation;
      anim.setDuration(1500L);
      anim.setFillAfter(true);
      anim.setAnimationListener(new TipAnimationListener(this, 0));
    }
    tipLayer.startAnimation(this.fadeInAnimation);

    webView.setOnTouchListener(this);
    findViewById(R.id.controlsLayer).setOnClickListener(this);
    findViewById(R.id.tipLayer).setOnClickListener(this);
    findViewById(R.id.backContainer).setOnClickListener(this);
    findViewById(R.id.refreshContainer).setOnClickListener(this);

    TextView backText = findViewById(R.id.backText);
    {
      // The exit text is used only when the prototype was opened by token alone, with id -1.
      int backTextId =
          this.prototypeId == (long) -1 && this.tokenId != null
              ? R.string.exit_button_text
              : R.string.back_button_text;
      backText.setText(backTextId);
    }
  }

  @Override
  public final boolean onTouch(View view, MotionEvent event) {
    // Returning true consumes the touch, so the WebView gets nothing while the tip or controls
    // layer is showing.
    if (this.findViewById(R.id.tipLayer).getVisibility() == 0) {
      return true;
    } else if (this.findViewById(R.id.controlsLayer).getVisibility() == 0) {
      return true;
    } else {
      final int MASK_POINTER_ACTION = 255;

      int action = event.getAction();
      int touchCount = event.getPointerCount();

      View controlsLayer;

      // Masking with 255 drops the pointer-index bits, so secondary pointer down and up are
      // matched whatever pointer caused them.
      switch (action & MASK_POINTER_ACTION) {
        case MotionEvent.ACTION_POINTER_DOWN:
          {
            this.zooming = false;
            break;
          }
        case MotionEvent.ACTION_MOVE:
          {
            // Each finger is compared with its first historical sample; for example, x moving from
            // 100 to 104 stays below 5, while 100 to 106 marks a zoom.
            if (2 == touchCount) {
              // Any pointer moving noticeably counts as a zoom gesture
              if ((event.getHistorySize() > 0)
                  && ((Math.abs(event.getX(0) - event.getHistoricalX(0, 0)) >= 5.0F)
                      || (Math.abs(event.getY(0) - event.getHistoricalY(0, 0)) >= 5.0F)
                      || (Math.abs(event.getX(1) - event.getHistoricalX(1, 0)) >= 5.0F)
                      || (Math.abs(event.getY(1) - event.getHistoricalY(1, 0)) >= 5.0F))) {
                this.zooming = true;
              }
            }
            break;
          }
        case MotionEvent.ACTION_POINTER_UP:
          {
            // A second finger lifting after no zoom shows the controls and consumes the event.
            if (2 == touchCount) {
              if (!this.zooming) {
                controlsLayer = findViewById(R.id.controlsLayer);
                controlsLayer.setVisibility(0);
                controlsLayer.setClickable(true);
                return true;
              }
            }
          }
        default:
          {
          }
      }

      // Returning false lets the WebView handle the touch itself, including pinch zoom and
      // scrolling.
      return false;
    }
  } // onTouch
} // ViewPrototypeActivity
