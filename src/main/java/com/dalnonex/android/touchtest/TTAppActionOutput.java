package com.dalnonex.android.touchtest;

/**
 * Output and validation commands, each with its command name. Every name is "output-" plus a
 * camelCase name; an "is..." query drops the "is" ("output-elementPresent"). TouchTest Web
 * (TTW_*) outputs carry the name the injected page script answers ("output-title"), and hybrid
 * ones "output-web" + that name ("output-webTitle"). Where a TTW_* name equals a native one
 * (element text, all element text, element checked/present/visible), the lookup gives the native
 * constant and the task handler swaps it on TouchTest Web.
 */
public enum TTAppActionOutput {
	// native
	ALL_ELEMENT_PROPERTY_VALUE("output-allElementPropertyValue"),
	ALL_ELEMENT_TEXT("output-allElementText"),
	APP_INTERNAL_VALUE("output-appInternalValue"),
	CAPTURE_SCREENSHOT("output-captureScreenshot"),
	DEVICE_MODEL("output-deviceModel"),
	DEVICE_MODEL_SHORT("output-deviceModelShort"),
	DEVICE_ORIENTATION("output-deviceOrientation"),
	ELEMENT_ALPHA("output-elementAlpha"),
	ELEMENT_BACKGROUND_COLOR("output-elementBackgroundColor"),
	ELEMENT_BOUNDS("output-elementBounds"),
	ELEMENT_CENTER("output-elementCenter"),
	ELEMENT_CLASSNAME("output-elementClassName"),
	ELEMENT_COLOR("output-elementColor"),
	ELEMENT_CONTENT_MODE("output-elementContentMode"),
	ELEMENT_CONTENT_SCALE_FACTOR("output-elementContentScaleFactor"),
	ELEMENT_CONTENT_STRETCH("output-elementContentStretch"),
	ELEMENT_COUNT("output-elementCount"),
	ELEMENT_FRAME("output-elementFrame"),
	ELEMENT_HITPOINT("output-elementHitPoint"),
	ELEMENT_INNERTEXT("output-elementInnerText"),
	ELEMENT_LABEL("output-elementLabel"),
	ELEMENT_NAME("output-elementName"),
	ELEMENT_PROPERTY_VALUE("output-elementPropertyValue"),
	ELEMENT_RECT("output-elementRect"),
	ELEMENT_TAG("output-elementTag"),
	ELEMENT_TEXT("output-elementText"),
	ELEMENT_TEXT_LENGTH("output-elementTextLength"),
	ELEMENT_VALUE("output-elementValue"),
	INTERFACE_ORIENTATION("output-interfaceOrientation"),
	IS_DEVICE_LANDSCAPE("output-deviceLandscape"),
	IS_DEVICE_PORTRAIT("output-devicePortrait"),
	IS_ELEMENT_CHECKED("output-elementChecked"),
	IS_ELEMENT_ENABLED("output-elementEnabled"),
	IS_ELEMENT_EXCLUSIVE_TOUCH("output-elementExclusiveTouch"),
	IS_ELEMENT_MULTIPLE_TOUCH_ENABLED("output-elementMultipleTouchEnabled"),
	IS_ELEMENT_OPAQUE("output-elementOpaque"),
	IS_ELEMENT_PRESENT("output-elementPresent"),
	IS_ELEMENT_USER_INTERACTION_ENABLED("output-elementUserInteractionEnabled"),
	IS_ELEMENT_VISIBLE("output-elementVisible"),
	IS_GESTURE_COMPLETE("output-gestureComplete"),
	IS_INTERFACE_LANDSCAPE("output-interfaceLandscape"),
	IS_INTERFACE_PORTRAIT("output-interfacePortrait"),
	IS_RETINA_DISPLAY("output-retinaDisplay"),
	LOG_ELEMENT("output-logElement"),
	OS_NAME("output-osName"),
	OS_VERSION("output-osVersion"),
	SELECTED_SEGMENT_INDEX("output-selectedSegmentIndex"),
	SELECTED_SEGMENT_LABEL("output-selectedSegmentLabel"),
	VIEW_HIERARCHY("output-viewHierarchy"),
	XML_HIERARCHY("output-xmlHierarchy"),
	// hybrid: a web view inside a native app
	HYBRID_WEB_ALERT("output-webAlert"),
	HYBRID_WEB_ALL_ATTRIBUTE_VALUE("output-webAllAttributeValue"),
	HYBRID_WEB_ALL_ELEMENT_TEXT("output-webAllElementText"),
	HYBRID_WEB_ALL_SELECT_OPTION_LABELS("output-webAllSelectOptionLabels"),
	HYBRID_WEB_ALL_SELECT_OPTION_VALUES("output-webAllSelectOptionValues"),
	HYBRID_WEB_ATTRIBUTE_VALUE("output-webAttributeValue"),
	HYBRID_WEB_BODY_TEXT("output-webBodyText"),
	HYBRID_WEB_CAPTURE_SCREENSHOT("output-webCaptureScreenshot"),
	HYBRID_WEB_CONFIRMATION("output-webConfirmation"),
	HYBRID_WEB_ELEMENT_INNERHTML("output-webInnerHTML"),
	HYBRID_WEB_ELEMENT_TEXT("output-webElementText"),
	HYBRID_WEB_EVAL("output-webEval"),
	HYBRID_WEB_HTML_SOURCE("output-webHtmlSource"),
	HYBRID_WEB_INPUT_VALUE("output-webInputValue"),
	HYBRID_WEB_IS_ELEMENT_CHECKED("output-webElementChecked"),
	HYBRID_WEB_IS_ELEMENT_PRESENT("output-webElementPresent"),
	HYBRID_WEB_IS_ELEMENT_VISIBLE("output-webElementVisible"),
	HYBRID_WEB_IS_TEXT_PRESENT("output-webTextPresent"),
	HYBRID_WEB_LOCATION("output-webLocation"),
	HYBRID_WEB_PROMPT("output-webPrompt"),
	HYBRID_WEB_TITLE("output-webTitle"),
	HYBRID_WEB_XPATH_COUNT("output-webXpathCount"),
	// TouchTest Web: the injected page script's own command names
	TTW_ALERT("output-alert"),
	TTW_ALL_ATTRIBUTE_VALUE("output-allAttributeValue"),
	TTW_ALL_ELEMENT_TEXT("output-allElementText"),
	TTW_ALL_SELECT_OPTION_LABELS("output-allSelectOptionLabels"),
	TTW_ALL_SELECT_OPTION_VALUES("output-allSelectOptionValues"),
	TTW_ATTRIBUTE_VALUE("output-attributeValue"),
	TTW_BODY_TEXT("output-bodyText"),
	TTW_CONFIRMATION("output-confirmation"),
	TTW_COOKIES("output-cookie"),
	TTW_COOKIE_BY_NAME("output-cookieByName"),
	TTW_ELEMENT_INNERHTML("output-innerHTML"),
	TTW_ELEMENT_TEXT("output-elementText"),
	TTW_EVAL("output-eval"),
	TTW_HTML_SOURCE("output-htmlSource"),
	TTW_INPUT_VALUE("output-inputValue"),
	TTW_IS_ELEMENT_CHECKED("output-elementChecked"),
	TTW_IS_ELEMENT_PRESENT("output-elementPresent"),
	TTW_IS_ELEMENT_VISIBLE("output-elementVisible"),
	TTW_IS_TEXT_PRESENT("output-textPresent"),
	TTW_LOCATION("output-location"),
	TTW_PROMPT("output-prompt"),
	TTW_TITLE("output-title"),
	TTW_XPATH_COUNT("output-xpathCount");

	private final String command;

	TTAppActionOutput(String command) {
		this.command = command;
	}

	@Override
	public String toString() {
		return command;
	}

	/**
	 * The first constant, in declaration order, whose command equals the given one ignoring case;
	 * null for an unknown or null command.
	 */
	public static TTAppActionOutput getAppActionOutputFromString(String command) {
		if (command != null) {
			for (TTAppActionOutput output : values()) {
				if (output.command.equalsIgnoreCase(command)) {
					return output;
				}
			}
		}
		return null;
	}
}
