package com.dalnonex.android.touchtest.aspects;

import android.inputmethodservice.KeyboardView;

import com.dalnonex.android.touchtest.android.keyboard.KeyBoardViewUtils;
import com.dalnonex.android.touchtest.recording.TTRecorder;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * 
 * This Aspect is used to intercept calls made by {@link android.inputmethodservice} key board views to notify that a key was released.
 */
@Aspect
public class KeyBoardViewAspect {

	/**
	 * Captures calls to {@link android.inputmethodservice.KeyboardView$OnKeyboardActionListener#onRelease} and
	 * takes appropriate action to record the event
	 */
	@Pointcut("((execution(* android.inputmethodservice.KeyboardView$OnKeyboardActionListener.onRelease(..)) || call(* android.inputmethodservice.KeyboardView$OnKeyboardActionListener.onRelease(..))) && (!within(com.dalnonex.android.touchtest.aspects.KeyBoardViewAspect) && !within(com.dalnonex.android.touchtest..*)))")
	void KeyBoardView_onRelease() {
	};

	
	/**
	 * Called from JoinPoint {@link android.inputmethodservice.KeyboardView$OnKeyboardActionListener#onRelease} 
	 * @param thisJoinPoint
	 */
	@After("KeyBoardView_onRelease()")
	public void afterKeyBoardViewOnRelease(JoinPoint thisJoinPoint) {

		// Nothing is recorded while the recorder is inactive.
		if (TTRecorder.isRecording()) {

			// Get the parameters
			Object[] args = thisJoinPoint.getArgs();

			// getTarget() is the object onRelease runs on, which is a KeyboardView only when the
			// view implements the listener itself.
			KeyboardView currentKeyBoardView;

			// Get the key board view on which the key was released
			if (thisJoinPoint.getTarget() instanceof android.inputmethodservice.KeyboardView) {
				// If the caller is a KeyboardView, we'll use that
				// as the current KeyboardView
				currentKeyBoardView = (KeyboardView) thisJoinPoint.getTarget();
			} else {
				// If the caller is a listener, then we'll look up
				// the KeyboardView it was registered with.
				KeyboardView.OnKeyboardActionListener currentListener = (KeyboardView.OnKeyboardActionListener) thisJoinPoint
						.getTarget();
				// This relies on the mapping filled by
				// afterKeyBoardViewSetOnKeyboardActionListener. When no view is found, the null
				// check below skips recording.
				currentKeyBoardView = (KeyboardView) KeyBoardViewUtils.getInstance()
						.getKeyBoardViewWithListener(currentListener);
			}

			// The first argument is the boxed int key code, so 65 becomes "65".
			String pressedKey = args[0].toString();

			// Only record when the KeyboardView and key are known
			if (currentKeyBoardView != null && pressedKey != null &&
					 !pressedKey.isEmpty()) {
				TTRecorder.recordCustomKeyboardViewKey(currentKeyBoardView,
						pressedKey);
			}
		}
	}

	/**
	 * Captures calls to  {@link android.inputmethodservice.KeyboardView#setOnKeyboardActionListener(KeyboardView.OnKeyboardActionListener)}
	 */
	@Pointcut("((execution(* android.inputmethodservice.KeyboardView.setOnKeyboardActionListener(..)) || call(* android.inputmethodservice.KeyboardView.setOnKeyboardActionListener(..))) && (!within(com.dalnonex.android.touchtest.aspects.KeyBoardViewAspect) && !within(com.dalnonex.android.touchtest..*)))")
	void KeyBoardView_setOnKeyboardActionListener() {
	};

	
	/**
	 * Called from JoinPoint {@link android.inputmethodservice.KeyboardView#setOnKeyboardActionListener(OnKeyboardActionListener listener)} 
	 * 
	 * Used for mapping listeners to the KeyboardView.
	 * @param thisJoinPoint
	 */
	@After("KeyBoardView_setOnKeyboardActionListener()")
	public void afterKeyBoardViewSetOnKeyboardActionListener(
			JoinPoint thisJoinPoint) {

		// The pointcut excludes everything under com.dalnonex.android.touchtest, so only app
		// keyboards are mapped.
		Object[] args = thisJoinPoint.getArgs();

		Object listener = args[0];

		Object keyboardView = thisJoinPoint.getTarget();

		// Both are passed as plain Objects. The mapping lets onRelease advice find the view from
		// the listener alone.
		KeyBoardViewUtils.getInstance().addListenerToKeyBoardView(listener,
				keyboardView);

	}

}
