package com.dalnonex.android.touchtest;

/**
 * Driver actions, each with the name a task (and a recorded action) carries. Native actions are
 * camelCase ("tap", "doubleTap"), hybrid web actions are "web" + the web name ("webClick"), and
 * TouchTest Web actions (TTW_*) use the web name alone ("click"). toString() gives the name.
 */
public enum TTAppAction {
	// native
	BACK("back"),
	CAPS_LOCK_ON("capsLockOn"),
	DISMISS("dismiss"),
	DOUBLE_TAP("doubleTap"),
	FORWARD("forward"),
	KEYBOARD_RETURN("keyboardReturn"),
	KEY_PRESS("keyPress"),
	LONG_PRESS("longPress"),
	MENU("menu"),
	MULTI_TOUCH("multiTouch"),
	NO_OP("noOp"),
	PAN("pan"),
	PINCH("pinch"),
	PINCH_CLOSED("pinchClosed"),
	PINCH_OPEN("pinchOpen"),
	PRECISION_PINCH("precisionPinch"),
	PRECISION_ROTATE("precisionRotate"),
	REFRESH("refresh"),
	RESET_APP_STATE("resetAppState"),
	ROTATE("rotate"),
	ROTATE_LEFT("rotateLeft"),
	ROTATE_RIGHT("rotateRight"),
	SCROLL("scroll"),
	SCROLL_TO_VISIBLE("scrollToVisible"),
	SELECT_DATE("selectDate"),
	SELECT_ITEM("selectItem"),
	SELECT_PAGE("selectPage"),
	SELECT_SEGMENT("selectSegment"),
	SELECT_WEB_VIEW("selectWebView"),
	SET_LANDSCAPE_LEFT("setLandscapeLeft"),
	SET_LANDSCAPE_RIGHT("setLandscapeRight"),
	SET_MAP_REGION("setMapRegion"),
	SET_ORIENTATION("setOrientation"),
	SET_PORTRAIT("setPortrait"),
	SET_PORTRAIT_UPSIDEDOWN("setPortraitUpsideDown"),
	SET_SLIDER("setSlider"),
	SET_STEPPER("setStepper"),
	SET_SWITCH("setSwitch"),
	SHAKE("shake"),
	SWIPE("swipe"),
	TAP("tap"),
	TAPPAN("tapPan"),
	TYPE("type"),
	// hybrid: a web view inside a native app
	HYBRID_WEB_CLICK("webClick"),
	HYBRID_WEB_DOUBLE_CLICK("webDoubleClick"),
	HYBRID_WEB_DRAG_AND_DROP("webDragAndDrop"),
	HYBRID_WEB_DRAG_AND_DROP_TO_OBJECT("webDragAndDropToObject"),
	HYBRID_WEB_KEYBOARD_RETURN("webKeyboardReturn"),
	HYBRID_WEB_KEYBOARD_TAB("webKeyboardTab"),
	HYBRID_WEB_OPEN("webOpen"),
	HYBRID_WEB_PAN("webPan"),
	HYBRID_WEB_RUN_SCRIPT("webRunScript"),
	HYBRID_WEB_SCROLL("webScroll"),
	HYBRID_WEB_SELECT("webSelect"),
	HYBRID_WEB_SELECT_FRAME("webSelectFrame"),
	HYBRID_WEB_TOUCH_UP("webTouchUp"),
	HYBRID_WEB_TYPE("webType"),
	HYBRID_WEB_TYPE_PASSWORD("webTypePassword"),
	// TouchTest Web
	TTW_WEB_CLICK("click"),
	TTW_WEB_DOUBLE_CLICK("doubleClick"),
	TTW_WEB_DRAG_AND_DROP("dragAndDrop"),
	TTW_WEB_DRAG_AND_DROP_TO_OBJECT("dragAndDropToObject"),
	TTW_WEB_OPEN("open"),
	TTW_WEB_PAN("pan"),
	TTW_WEB_RUN_SCRIPT("runScript"),
	TTW_WEB_SCROLL("scroll"),
	TTW_WEB_SELECT("select"),
	TTW_WEB_SELECT_FRAME("selectFrame"),
	TTW_WEB_SET_ORIENTATION("setOrientation"),
	TTW_WEB_TOUCH_UP("touchUp"),
	TTW_WEB_TYPE("type"),
	TTW_WEB_TYPE_PASSWORD("typePassword"),
	/** Any name that is none of the above; the task handler answers it with CommandNotRecognized. */
	UNKNOWN("unknown");

	private final String actionName;

	TTAppAction(String actionName) {
		this.actionName = actionName;
	}

	@Override
	public String toString() {
		return actionName;
	}

	/**
	 * The action for a name, ignoring case. On TouchTest Web the TTW_* names are tried first, so
	 * "pan", "scroll", "type" and "setOrientation" mean the web actions there; the other names
	 * still apply. On a native or hybrid app the TTW_* names are not known. Unknown gives UNKNOWN.
	 */
	public static TTAppAction getAppActionFromString(String name, TTPlatform platform) {
		if (name != null) {
			if (platform == TTPlatform.TOUCHTEST_WEB) {
				for (TTAppAction action : values()) {
					if (action.isTouchTestWeb() && action.actionName.equalsIgnoreCase(name)) {
						return action;
					}
				}
			}
			for (TTAppAction action : values()) {
				if (action != UNKNOWN && !action.isTouchTestWeb() && action.actionName.equalsIgnoreCase(name)) {
					return action;
				}
			}
		}
		return UNKNOWN;
	}

	private boolean isTouchTestWeb() {
		return name().startsWith("TTW_");
	}
}
