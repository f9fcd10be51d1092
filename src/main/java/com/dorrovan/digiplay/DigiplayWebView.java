package com.dorrovan.digiplay;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class DigiplayWebView {

	/**
	 * Null until init runs and again after close; getVisiblity keys off it.
	 */
	private static WebView webview;
	/**
	 * Outer frame added to the activity; close removes this view from its parent.
	 */
	private static View webviewContainer;

	/**
	 * Not synchronized itself; loadURL and eval call it on the UI thread while holding the class
	 * lock.
	 */
	static void init() {
		// Repeated calls do nothing until close has cleared the field.
		if (webview == null) {
			webview = new WebView(GameActivity.I);
            webview.setBackgroundColor(Color.TRANSPARENT);
            WebSettings webSettings = webview.getSettings();
            webSettings.setSavePassword(false);
            webSettings.setSaveFormData(false);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(false);
            webview.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // "digiplay://" links are commands for the host app, not pages
                    if (url.startsWith("digiplay://")) {
                    	String action = url.substring(11);
                    	if (action.equals("close")) {
                    		close();
                    	}
                    } else {
                    	// Other links load in the same view instead of leaving the app, and true
                    	// marks the URL as handled.
                    	view.loadUrl(url);
                    }
                    return true;
                }
            });
            
            webview.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            
            ImageView closeImageView = new ImageView(GameActivity.I);
            closeImageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					close();
				}
			});
            
            DisplayMetrics metrics = new DisplayMetrics();
            GameActivity.I.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Picks the close icon for the screen density. For example, 480 dpi is at least XHIGH
            // and gives xhdpi, while 213 dpi matches none of the branches and stays mdpi.
            String dpi = "mdpi";
            
            if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
            	dpi = "ldpi";
            } else if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
            	dpi = "hdpi";
            } else if (metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
            	dpi = "xhdpi";
            }
            
        	byte[] data = GameActivity.getResource("digiplay_extensions/close_" + dpi + ".png");
            closeImageView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                    
            // Half the icon width. For a 64 px icon, the 32 px padding lets the button overlap the
            // page corner by half.
            int margin = closeImageView.getDrawable().getIntrinsicWidth() / 2;

            LinearLayout webViewContainer = new LinearLayout(GameActivity.I);
            webViewContainer.setPadding(margin, margin, margin, margin);
            webViewContainer.addView(webview);
            
            FrameLayout contentFrameLayout = new FrameLayout(GameActivity.I);
            contentFrameLayout.setBackgroundColor(Color.TRANSPARENT);
            contentFrameLayout.addView(webViewContainer);
            // Added after the web view, so the close button is drawn on top of it in the top-right
            // corner.
            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            bp.gravity = Gravity.RIGHT;
            contentFrameLayout.addView(closeImageView, bp);
            
            webviewContainer = contentFrameLayout;
            FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            fp.gravity = Gravity.CENTER;
            // Placed over the existing content, not replacing it, so the game view stays
            // underneath.
            GameActivity.I.addContentView(webviewContainer, fp);
		}
	}
	
	public static synchronized void close() {
		// The fields are cleared at once on the calling thread, so getVisiblity turns false and a
		// later load re-inits even before the UI thread removes the old container. The lock keeps
		// them from being cleared while a load or eval on the UI thread is using them.
		final View old = webviewContainer;
		webviewContainer = null;
		webview = null;
		GameActivity.I.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (old != null) {
						((ViewGroup)old.getParent()).removeView(old);
					}
				} catch (Exception e) {
				}
			}
		});
	}
	
	public static void loadURL(final String url) {
		// Null or empty URLs are ignored.
		if (url != null && url.length() != 0) {
			GameActivity.I.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					synchronized (DigiplayWebView.class) {
						init();
						webview.loadUrl(url);
					}
				}
			});
		}
	}
	
	public static void loadLocal(String url) {
		if (url != null && url.length() != 0) {
			if (!url.startsWith("/")) {
				url = "/" + url;
			}
			loadURL("file:///android_asset" + url);
		}
	}
	
	/**
	 * Returns false after close, even before the UI thread has removed the old view.
	 */
	public static synchronized boolean getVisiblity() {
		return webview != null && webview.getVisibility() == View.VISIBLE;
	}
	
	public static void eval(final String code) {
		GameActivity.I.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (DigiplayWebView.class) {
					// eval creates the overlay too if none is open.
					init();
					// A javascript: URL runs the code in the loaded page on every API level.
					webview.loadUrl("javascript:" + code);
				}
			}
		});
	}
	
}
