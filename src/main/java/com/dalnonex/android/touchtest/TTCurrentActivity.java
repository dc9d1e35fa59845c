package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * What is on top: the activity, the top decor view, and the popup window in focus with its
 * decor view, if any.
 */
public class TTCurrentActivity {
	private Activity activity;
	private View decorView;
	private PopupWindow popupWindow;
	private View popupWindowDecorView;

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public View getDecorView() {
		return decorView;
	}

	public void setDecorView(View decorView) {
		this.decorView = decorView;
	}

	public PopupWindow getPopup() {
		return popupWindow;
	}

	public void setPopupWindow(PopupWindow popupWindow) {
		this.popupWindow = popupWindow;
	}

	public View getPopupWindowDecorView() {
		return popupWindowDecorView;
	}

	public void setPopupWindowDecorView(View popupWindowDecorView) {
		this.popupWindowDecorView = popupWindowDecorView;
	}
}
