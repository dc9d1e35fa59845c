package com.dalnonex.android.touchtest.aspects;

import android.graphics.drawable.BitmapDrawable;
import android.widget.PopupWindow;

import com.dalnonex.android.touchtest.TouchTestDriver;

import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * This aspect is used to hook into {@link PopupWindow} constructor calls and sets an empty {@link BitmapDrawable} 
 * as the background for the popup window while a session is started.
 */
@Aspect
public class PopupWindowAspect {
	
	/**
	 * This matches every PopupWindow constructor overload.
	 */
	@Pointcut("call(android.widget.PopupWindow.new(..))")
	void popupWindowConstructor() {};
	
	/**
	 * Popups created by the recording and touch-locator packages are excluded and keep their
	 * background. The returned instance is bound to popupWindow.
	 */
	@AfterReturning(value="(popupWindowConstructor() && !within((com.dalnonex.android.touchtest.recording..* || com.dalnonex.android.touchtest.touchlocator..*)))", returning="popupWindow")
	public void afterReturningPopupWindowConstructor(PopupWindow popupWindow) {		
		
		//set the background of the popup window to an empty bitmap drawable		
		if(TouchTestDriver.getInstance().isSessionStarted())
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

	}
	
	
}
