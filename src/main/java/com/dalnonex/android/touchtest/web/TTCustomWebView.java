package com.dalnonex.android.touchtest.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTActivityManager;

public class TTCustomWebView extends WebView {

	private enum ZoomState {
		NONE, ZOOM_OUT, ZOOM_IN
	};

	/**
	 * The state names the direction that restores the starting scale; scaleChangeCount is the
	 * number of steps needed and is zero exactly when the state is NONE.
	 */
	private ZoomState zoomState = ZoomState.NONE;
 	private int scaleChangeCount = 0;
	
 	private boolean trackingScaleChange = false;

	public TTCustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TTCustomWebView(Context context) {
		super(context);
	}

	public TTCustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void startKeepingTrackOfScaleChange(){
		trackingScaleChange = true;
	}
	
	public void stopKeepingTrackOfScaleChange(){
		trackingScaleChange = false;
	}
	
	public void resetKeepingTrackOfScaleChange(){
		trackingScaleChange = false;
		scaleChangeCount = 0;
		zoomState = ZoomState.NONE;
	}

	/**
	 * The loops read the count before the reset clears it, so the posted zoom steps still run.
	 */
	public void resetWebViewZoomLevel() {
		switch (zoomState) {
		case ZOOM_OUT: 
			zoomOutRepeatedly();
			break;
		case ZOOM_IN: 
			zoomInRepeatedly();
			break;
		case NONE:
			// do nothing
		}
		resetKeepingTrackOfScaleChange();
	}

	private void zoomOutRepeatedly() {
		// each zoom step runs on the UI thread
		for (int i = 0; i < scaleChangeCount; i++) {
			TTActivityManager.getInstance().getCurrentActivity().getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					zoomOut();
				}
			});
		}
	}

	private void zoomInRepeatedly() {
		// each zoom step runs on the UI thread
		for (int i = 0; i < scaleChangeCount; i++) {
			TTActivityManager.getInstance().getCurrentActivity().getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					zoomIn();
				}
			});
		}
	}

	/**
	 * Equal scales are ignored. A shrink counts toward ZOOM_IN and a growth toward ZOOM_OUT, each
	 * cancelling one step of the opposite; e.g. two shrinks then one growth leave ZOOM_IN with a
	 * count of 1.
	 */
	public void onScaleChanged(float oldScale, float newScale) {
		// Keep track of scale changes ONLY while tracking is enabled
		if (trackingScaleChange){
			if (oldScale > newScale) {
				switch (zoomState) {
				case NONE:
					// fall through
				case ZOOM_IN:
					// set state and increment scale count
					zoomState = ZoomState.ZOOM_IN;
					scaleChangeCount++;
					break;
				// if previous change was ZOOM_OUT, 
				// then this action undoes the previous ZOOM_OUT 
				case ZOOM_OUT:
					scaleChangeCount--;
					// if count back to zero, then back to NONE
					if (scaleChangeCount == 0) {
						zoomState = ZoomState.NONE;
					} else {
						// else back to ZOOM_IN
						zoomState = ZoomState.ZOOM_IN;
					}
					break;
				}
			} else if (oldScale < newScale) {
				switch (zoomState) {
				case NONE:
					// fall through
				case ZOOM_OUT:
					// set state and increment scale count
					zoomState = ZoomState.ZOOM_OUT;
					scaleChangeCount++;
					break;
				// if previous change was ZOOM_IN, 
				// then this action undoes the previous ZOOM_IN
				case ZOOM_IN:
					scaleChangeCount--;
					// if count back to zero, then back to NONE
					if (scaleChangeCount == 0) {
						zoomState = ZoomState.NONE;
					} else {
						// else back to ZOOM_OUT
						zoomState = ZoomState.ZOOM_OUT;
					}
					break;
				}
			}
		}
	}
}
