/*
 * Turns a stream of Android touch events into recorded tap, pan, multi-touch, web select and date
 * select actions. onMultiTouchEvents takes a MotionEvent with a list of MultiTouchEvents, such as
 * the one getMultiTouchEvents builds. On a down it hit-tests the touched view, resolves that
 * view's locator (directly for a WebView, on a worker thread otherwise) and starts a JSON journey
 * string; moves and ups add per-step deltas and delays to that string. On the up, a short journey
 * becomes a tap and a longer one a pan, each recorded by a task on the single-thread scheduler
 * after waiting on locatorLatch, while a gesture with several pointers is written as one
 * multi-touch action when its last pointer lifts. The gesture state lives in fields of the one
 * shared instance, so events must arrive in order, and resetRecording ends each gesture.
 */
package com.dalnonex.android.touchtest.recording.eventgesture;

import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTAbstractScreenShot;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTAppAction;
import com.dalnonex.android.touchtest.TTClassHelper;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.automation.elements.TTNativeWebViewElement;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.locator.LocatorStrategy;
import com.dalnonex.android.touchtest.recording.TTRecordedAction;
import com.dalnonex.android.touchtest.recording.TTRecordedActionBuilder;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.hittest.TTHitTester;
import com.dalnonex.android.touchtest.recording.listener.webkit.TTWebViewClientWrapper;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Translates {@link MotionEvent}s from an Android input event into a TouchJourney and
 * records the resulting actions.
 */
public class TTMotionEventGestureRecorder {

    /**
     * Singleton instance of this class.
     */
    private static TTMotionEventGestureRecorder instance = new TTMotionEventGestureRecorder();

    /**
     * Text used as the raw locator value in place of a real web locator when locateWebElement
     * finds, on Lollipop or later, that the installed WebView package is missing or older than the
     * supported version.
     */
    private static final String WEB_NOT_SUPPORTED_MESSAGE = "Android Lollipop WebView is not supported.\n"
            + "Please delete this action and contact support";

    // Executors for running tasks on separate threads that we don't want to end up
    // blocking input events from coming in on the UI thread due to time-consuming
    // recording work
    private static ThreadPoolExecutor recordExecutor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(300));

    /**
     * Single worker that runs getAllLocator for native hit views away from the calling thread.
     * Like recordExecutor, it queues at most 300 tasks. Once that bounded queue is full, execute
     * throws RejectedExecutionException under the default abort policy, and the down handler's
     * RuntimeException catch then releases the latch before rethrowing.
     */
    private static ThreadPoolExecutor locatorExecutor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(300));

    /**
     * Version number written as the first element of every precision array this class builds, as
     * in "[2," followed by the journey JSON. It is public and mutable, so changing it affects
     * every gesture recorded afterwards.
     */
    public static int precisionVersion = 2;

    /**
     * Scheduler used for running tasks after a delay.
     */
    static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * System's double-tap timeout interval (interval in ms between taps).
     */
    public static final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();

    /**
     * Tap count parsed from the last parsed touch event.
     */
    int tapCount = 1;

    /**
     * True if the current down event is part of a multiple tap.
     */
    boolean multipleTap = false;

    /**
     * Journey that has been accumulated during the current touch event series.
     */
    private final LinkedList<MultiTouchEvent> currentJourney = new LinkedList<>();

    /**
     * Journey that has been accumulated during the current pan gesture series.
     */
    final LinkedList<MultiTouchEvent> panJourney = new LinkedList<>();

    /**
     * Reference to the hit view.
     */
    View hitView;

    /**
     * Window coordinates of the hit view's top-left corner, taken at each down that finds a hit
     * view. offsetPointers subtracts it from every pointer's x and y, so later moves and ups are
     * measured against that corner.
     */
    private Point hitViewLocation;

    /**
     * Point relative to the top-left corner of the view under the current recording point.
     */
    final PointF rawOffset = new PointF();

    /**
     * Point relative to the same view as rawOffset, but after inverse scaling.
     */
    private final PointF webOffset = new PointF();

    /**
     * Copy of rawOffset taken at the first down event, used for recording taps.
     */
    final PointF normalizedOffset = new PointF();

    /**
     * Touch coordinates for the first DOWN event in a touch sequence.
     */
    private MotionEvent.PointerCoords startCoords;

    /**
     * Locator for the element that's currently being either
     * touched or tapped in the current recording session.
     */
    Locator hitViewLocator;

    /**
     * Was the current tap or pan operation detected by the recorder?
     */
    protected boolean tapOrPanDetected;

    /**
     * True if the current gesture should be cancelled.
     */
    protected boolean cancelled;

    /**
     * Latch counted down once the locator of the hit view has been resolved.
     */
    CountDownLatch locatorLatch;

    /**
     * Millisecond time of the single most-recent event.
     */
    private long lastEventTime = 0;

    /**
     * The previous down event.
     */
    private MotionEvent previousDownEvent;

    /**
     * Copy of the last up seen while recording; isDoubleTap measures the delay from it to the next
     * down. Like previousDownEvent, it is obtained as a private copy and the old copy is recycled
     * before being replaced, because an incoming MotionEvent may be reused by the framework once
     * dispatch returns.
     */
    private MotionEvent previousUpEvent;

    /**
     * Maximum squared distance between the taps of a multiple tap.
     */
    private final static double MAX_TAP_DISTANCE_SQUARED = 10000; // 100*100

    /**
     * Set this to true to indicate that one or more of the touches in the current
     * event is the second+ touch in a multi-touch sequence.
     */
    private boolean multiTouch = false;

    /**
     * "Select" locator representing the locator for a "select" portion of a
     * Javascript select. This will be null if a select is not
     * currently being recorded.
     */
    Locator selectLocator;

    /**
     * WebView that held the previous web hit. locateHitView compares the next WebView hit against
     * it to decide whether a WebView selection step must be recorded before the tap.
     */
    private WebView selectedWebView = null;

    /**
     * Previous and first touch events of the current touch interaction.
     */
    private MultiTouchEvent previousTouch;

    /**
     * Touch event of the most recent down that found a hit view. Multi-touch steps are measured
     * from its first pointer, and the native pan task compares its action pointer with the final
     * up to apply the touch slop.
     */
    MultiTouchEvent firstTouch;

    /**
     * Precision journey built as a JSON fragment over one gesture. A single-pointer down writes
     * "[[x,y,0]" with the view offset and the down code. Each later step appends ",delay],[" and
     * then one [dx,dy,code] triple per pointer, where delay is the seconds since previousTouch.
     * The up handlers close it and wrap it with precisionVersion, so a down at offset (10,20)
     * lifted 100 ms later gives the tap precision "[2,[[10.0,20.0,0],0.1],[[dx,dy,3],0]]".
     */
    String journeyJson;

    /**
     * Locator of the HTML date, week, time, month or datetime-local input last tapped in a
     * WebView. While it is set, web taps are not added as click actions, and each tap instead
     * checks whether the input's value changed.
     */
    Locator dateLocator;

    /**
     * Element used to read the date input's current value through getInputValue.
     */
    TTNativeWebViewElement dateElement;

    /**
     * Value of the date input as last read. A read that differs schedules a select action with the
     * new text and replaces this value.
     */
    String dateValue = "";

    /**
     * Input type name of the date input, copied into the scheduled select task for its log line.
     */
    String dateInputType;

    /**
     * Reference to the Class for the Android internal class ViewRootImpl.
     * A hit view of this class is not the real touched view and is filtered out.
     */
    private static Class<?> viewRootImplClass;

    /**
     * Can the current system handle the WebViews?
     */
    private boolean webViewSupported = false;

    /**
     * Did we check the WebView support?
     */
    private boolean webViewChecked = false;

    /**
     * Length the on-screen touch needs to exceed before being considered a pan, not a tap.
     */
    int touchSlop;

    /**
     * Private, so the instance created in the static field is the only one; getInstance hands it
     * out.
     */
    private TTMotionEventGestureRecorder() {
    }

    /**
     * @return the single instance of this class.
     */
    public static TTMotionEventGestureRecorder getInstance() {
        //try to get the ViewRootImpl class
        try {
            // Resolved on every call. The field is static, so each call overwrites it with the
            // same result.
            viewRootImplClass = Class.forName("android.view.ViewRootImpl");
        }
        catch (Exception e) {
            TTLog.debug("Unable to discover ViewRootImpl");
            // String is final and unrelated to View. With this fallback, the isAssignableFrom
            // filter in the down handler matches no hit view and filters nothing out.
            viewRootImplClass = String.class;
        }
        return instance;
    }

    /**
     * Determines if one tap gesture followed another in time and offset sufficient to count as a
     * multiple tap.
     *
     * @param first The previous down event.
     * @param second The previous up event.
     * @param current The current down event.
     * @return true if this is a multiple tap.
     */
    private boolean isDoubleTap(MotionEvent first, MotionEvent second, //
            MotionEvent current) {
        boolean isDoubleTap = false;
        // Any null argument, as on the first down of a session when no earlier down or up copy
        // exists, makes the touch a single tap.
        if (first != null && second != null && current != null) {
            // Time is measured from the previous up to the current down, so a long hold before the
            // first release does not matter. With a timeout of 300 ms, an up at t=1000 and a down
            // at t=1300 still count; a down at t=1301 does not.
            boolean inTime = (current.getEventTime() - second.getEventTime()) <= doubleTapTimeout;
            if (inTime) {
                // Distance is measured from the previous down to the current down, each truncated
                // to whole pixels first. Downs at (100.7,200) and (150,260) give deltas -50 and
                // -60, and 2500+3600=6100 is under 10000, so they form one multiple tap. A gap of
                // exactly 100 pixels along one axis does not, because the comparison is strict.
                double deltaX = (int)first.getX() - (int)current.getX();
                double deltaY = (int)first.getY() - (int)current.getY();
                boolean inOffset = deltaX * deltaX + deltaY * deltaY < MAX_TAP_DISTANCE_SQUARED;
                if (inOffset) {
                    isDoubleTap = true;
                }
                else {
                    TTLog.debug("[TTM] Not in offset : (" + deltaX + " * " + deltaX + " + " + deltaY
                            + " * " + deltaY + " < " + MAX_TAP_DISTANCE_SQUARED + ")");
                }
            }
            else {
                TTLog.debug("[TTM] Not in time");
            }
        }
        else {
            TTLog.debug("[TTM] Something is null");
        }
        return isDoubleTap;
    }

    /**
     * Do the actual recording of the touch event.
     *
     * @param decorView The DecorView to be used as the source for the touched view
     *            detection.
     * @param motionEvent The actual MotionEvent recorded.
     * @param multiTouchEvents MultiTouchEvents found in this motion event.
     */
    public void onMultiTouchEvents(final View decorView, final MotionEvent motionEvent, //
            final List<MultiTouchEvent> multiTouchEvents) {
        // Only events strictly older than the last processed one are dropped. An event with an
        // equal event time is handled again, and lastEventTime only ever moves forward here.
        if (motionEvent.getEventTime() < lastEventTime) {
            // Ignore events older than the last one processed.
            return;
        }
        lastEventTime = motionEvent.getEventTime();
        // The hit tester sees every accepted event, moves and ups included, on the record
        // executor's single worker. That work is queued in arrival order and kept off the calling
        // thread.
        recordExecutor.execute(new Runnable() {
            @Override
            public void run() {
                TTHitTester.getInstance().onMotionEvent(motionEvent);
            }
        });
        // Every entry is handled with the same MotionEvent; getMultiTouchEvents builds exactly one
        // entry, so with that list the loop runs once. previousTouch is updated after each entry,
        // except when the keyboard check returns from the whole method.
        for (MultiTouchEvent multiTouchEvent : multiTouchEvents) {
            TTLog.debug("getMultiTouchEvents processEvent: " + multiTouchEvent);
            if (multiTouchEvent.getAction() == MultiTouchEvent.TOUCH_UP
                    || multiTouchEvent.getAction() == MultiTouchEvent.TOUCH_CANCEL) {
                // Resets the hit tester on this thread for an up or a cancel, before the rest of
                // the handling below.
                TTHitTester.getInstance().reset();
            }
            if (multiTouchEvent.getAction() == MultiTouchEvent.TOUCH_DOWN) {
                TTLog.debug("[TTM] Number of pointers : " + multiTouchEvent.getPointerCount());
                // A multiple tap raises tapCount, so a triple tap counts 1, 2, 3 over its downs.
                // Any other down restarts the count at 1.
                boolean isDoubleTap = isDoubleTap(previousDownEvent, previousUpEvent, motionEvent);
                if (isDoubleTap) {
                    tapCount++;
                    TTLog.debug("[TTM] Multiple tap : " + tapCount);
                    multipleTap = true;
                }
                else {
                    TTLog.debug("[TTM] Single tap");
                    tapCount = 1;
                    multipleTap = false;
                }
                if (previousDownEvent != null) {
                    previousDownEvent.recycle();
                }
                // Kept as an owned copy for the next isDoubleTap. The previous copy is recycled
                // first, so only one copy is held.
                previousDownEvent = MotionEvent.obtain(motionEvent);

                // Every down, including a second pointer's down, clears the cancel and detection
                // flags and restarts currentJourney with this event. The later tap-or-pan decision
                // therefore counts only events since the latest down.
                cancelled = false;
                tapOrPanDetected = false;

                currentJourney.clear();
                currentJourney.add(multiTouchEvent);
                if (TTRecorder.isRecording()) {
                    long startTime = System.currentTimeMillis();
                    // A new latch for every down. The up handler awaits it before reading
                    // hitViewLocator, so every path out of this block releases it: directly when there
                    // is no usable hit view, in locateHitView otherwise, and in the catch block on
                    // a RuntimeException. The keyboard path instead clears hitView, so the up
                    // handler never reaches the await.
                    locatorLatch = new CountDownLatch(1);
                    View hitDecorView = null;
                    try {
                        // These coordinates are only logged; rawOffset below is taken from getRawX
                        // and getRawY instead.
                        float rawX = motionEvent.getX(motionEvent.getActionIndex());
                        float rawY = motionEvent.getY(motionEvent.getActionIndex());
                        //if there is a popup active we need to hit test against it first, then test against the main decor view
                        if (TTActivityManager.getInstance().getCurrentActivity()
                                .getPopupWindowDecorView() != null) {
                            hitDecorView = TTActivityManager.getInstance().getCurrentActivity()
                                    .getPopupWindowDecorView();
                            hitView = TTHitTester.getInstance().hitTest(hitDecorView, motionEvent);
                            TTLog.debug("(X_raw, Y_raw) = (" + rawX + ", " + rawY
                                    + ") in decorView: " + hitDecorView);
                            TTLog.debug("Popup window: TJ View resolved in "
                                    + (System.currentTimeMillis() - startTime) + " msec, x:" + rawX
                                    + ", y:" + rawY + ", hitView: " + hitView);
                        }
                        if (hitView == null) {
                            //fall back to the main decor view
                            hitView = TTHitTester.getInstance().hitTest(decorView, motionEvent);
                            TTLog.debug("(X_raw, Y_raw) = (" + rawX + ", " + rawY
                                    + ") in decorView: " + decorView);
                            TTLog.debug("Decor View: TJ View resolved in "
                                    + (System.currentTimeMillis() - startTime) + " msec, x:" + rawX
                                    + ", y:" + rawY + ", hitView: " + hitView);
                            hitDecorView = decorView;
                        }
                        // A touch on the soft keyboard view while recording is not recorded as a
                        // gesture. The return leaves the whole method, so previousTouch and any
                        // remaining list entries are skipped for this event.
                        if (isKeyboardViewRecording(hitView)) {
                            resetRecording();
                            return;
                        }
                        // ViewRootImpl may be returned as the hit view instead of the real
                        // view that was touched. We filter out this view.
                        if (hitView == null || viewRootImplClass.isAssignableFrom(hitView.getClass())) {
                            // When hitView is a filtered ViewRootImpl it stays set, so a later up
                            // still awaits the latch. Releasing the latch here keeps that await
                            // from blocking on a locator that is never resolved.
                            locatorLatch.countDown();
                            TTLog.debug("TJ Unable to record, hitView not found at "
                                    + motionEvent.getRawX() + ", " + motionEvent.getRawY());
                            // If there was a web view select, cancel it.
                            if (selectLocator != null) {
                                // A touch that finds no usable view abandons a pending web select,
                                // so the next tap is recorded normally rather than as its option.
                                selectLocator = null;
                            }
                        }
                        else {
                            TTLog.debug("Hit View was found.");
                            int[] viewLoc = new int[2];
                            // The window location feeds offsetPointers for later events. The
                            // screen location below gives rawOffset, the touch point inside the
                            // view.
                            hitView.getLocationInWindow(viewLoc);
                            hitViewLocation = new Point(viewLoc[0], viewLoc[1]);
                            int[] viewLocOnScreen = new int[2];
                            hitView.getLocationOnScreen(viewLocOnScreen);
                            TTLog.debug("(X_hitViewLocation, Y_hitViewLocation) = (" + viewLocOnScreen[0]
                                    + ", " + viewLocOnScreen[1] + ")");
                            // Scaled to the display density of the driver's activity and read
                            // again on every down. The native pan task compares the squared
                            // displacement against the square of this value.
                            touchSlop = ViewConfiguration
                                    .get(TouchTestDriver.getInstance().getActivity())
                                    .getScaledTouchSlop();
                            firstTouch = multiTouchEvent;
                            startTime = System.currentTimeMillis();

                            // For a view on screen at (40,300) and a raw touch at (90,350),
                            // rawOffset is (50,50). It feeds the web lookup, the start of the
                            // single-tap journey and the pan offsets.
                            rawOffset.x = motionEvent.getRawX() - viewLocOnScreen[0];
                            rawOffset.y = motionEvent.getRawY() - viewLocOnScreen[1];

                            // Must come after rawOffset, because locateWebElement reads it
                            // synchronously for a WebView. For a native view, the locator is
                            // resolved later on locatorExecutor.
                            locateHitView(hitDecorView);
                            TTLog.debug("TJ Locator resolved in "
                                    + (System.currentTimeMillis() - startTime) + " msec at "
                                    + rawOffset.x + ", " + rawOffset.y);
                        }
                    } catch (RuntimeException e) {
                        // Releases the latch so that an up for this gesture cannot wait forever on
                        // a locator that will never arrive, then lets the exception reach the
                        // caller.
                        if (locatorLatch != null) {
                            locatorLatch.countDown();
                        }
                        throw e;
                    }
                }
                // Journey building below runs whenever a hit view is held, whether or not the
                // recording block above ran for this down.
                if (hitView != null) {
                    if (multiTouchEvent.getPointerCount() == 1) {
                        // A multiple tap continues the previous tap's journey instead of
                        // restarting it, so the second tap's precision also holds the first. The
                        // step's delay is measured from previousTouch, the last event of the
                        // earlier tap. This down is also added to currentJourney a second time,
                        // which counts toward the tap limit at the up.
                        if (multipleTap) {
                            currentJourney.add(multiTouchEvent);

                            offsetPointers(motionEvent, multiTouchEvent);

                            PointerCoords coords = subtractCoords(multiTouchEvent.getPointer(0).coords, //
                                    firstTouch.getPointer(0).coords);
                            journeyJson += "," +(( multiTouchEvent.timestamp - previousTouch.timestamp)/1000.0) +"],[" //
                                    +"[" + coords.x + "," + coords.y + ",0]";

                        } else {
                            // A fresh single-pointer gesture saves the first down's offset for the
                            // tap recorder and starts journeyJson as "[[x,y,0]", where 0 is the
                            // TOUCH_DOWN code.
                            normalizedOffset.x = rawOffset.x;
                            normalizedOffset.y = rawOffset.y;
                            journeyJson = "[["+rawOffset.x+","+rawOffset.y+",0]";
                        }

                        // Replaces the action pointer's coordinates with the raw position minus
                        // the view's window location. startCoords copies them as the offset a
                        // multi-touch action is recorded with.
                        PointerCoords coords = getPointerCoordsInView(hitView, motionEvent);
                        multiTouchEvent.getActionPointer().setCoords(coords);

                        // Subtracting zero yields an independent object, so later changes to the
                        // pointer's coords do not alter startCoords.
                        startCoords = subtractCoords(coords, zeroCoords());
                    }
                    else {
                        // A second or later pointer going down turns the gesture into multi-touch.
                        // The up handler then skips tap and pan detection, and recordMultiTouch
                        // writes the whole journey when the last pointer lifts.
                        multiTouch = true;

                        offsetPointers(motionEvent, multiTouchEvent);

                        if (multiTouchEvent.getPointerCount() > previousTouch.getPointerCount()) {
                            TTLog.log("MT: Pointer " + multiTouchEvent.actionIndex + " went down at "
                                    + multiTouchEvent.getActionPointer());
                        }

                        // Pointers already down are written as stationary, one zero-delta triple
                        // each, and the new pointer's triple comes last. With one pointer already
                        // down, the step reads "[0,0,2],[dx,dy,0]".
                        String touches = "";
                        for (int i = 0; i < previousTouch.getPointerCount(); i++) {
                            touches = touches + ((i > 0) ? "," : "");
                            touches += ("[" + 0 + "," //
                                    + 0 + "," //
                                    + MultiTouchEvent.TOUCH_STATIONARY + "]");
                        }

                        // The new pointer is placed relative to firstTouch's first pointer,
                        // because it has no earlier position of its own.
                        PointerCoords coords = subtractCoords(multiTouchEvent.getActionPointer().coords, //
                                firstTouch.getPointer(0).coords);
                        journeyJson += "," +(( multiTouchEvent.timestamp - previousTouch.timestamp)/1000.0) +"],[" //
                                + touches + ",[" + coords.x + "," + coords.y + "," //
                                + MultiTouchEvent.TOUCH_DOWN + "]";
                    }
                }
            } else if (hitView != null) {
                // Moves, ups and cancels are only handled while a hit view is held. After a
                // keyboard touch or a reset they are ignored, apart from the update of
                // previousTouch.
                if (multiTouchEvent.getAction() == MultiTouchEvent.TOUCH_UP) {
                    if (TTRecorder.isRecording()) {
                        if (!multiTouch) {// multi-touch gestures are recorded when the last pointer goes up
                            // currentJourney holds the down, the repeated down of a multiple tap
                            // and the moves, but not this up until the pan branch adds it.
                            if (currentJourney.size() > 0) {

                                offsetPointers(motionEvent, multiTouchEvent);

                                String touches = "";
                                // For a single pointer this gives one triple: the up's movement
                                // since previousTouch, tagged with the up code 3. Only pointers
                                // that previousTouch also had get a triple.
                                for (int i = 0; i < multiTouchEvent.getPointerCount(); i++) {
                                    TTLog.debug("MT: Pointer " + i + " moved to "
                                            + multiTouchEvent.getPointer(i));

                                    touches += ((i > 0) ? "," : "");

                                    PointerCoords coords = multiTouchEvent.getPointer(i).coords;
                                    if (i < previousTouch.getPointerCount()) {
                                        PointerCoords delta = subtractCoords(coords, previousTouch
                                                .getPointer(i).coords);
                                        touches += ("[" + delta.x + "," + delta.y + "," //
                                                + MultiTouchEvent.TOUCH_UP + "]");
                                    }
                                }

                                // Closes the previous step with the seconds since previousTouch
                                // and opens the up's step. The tap and pan branches then add the
                                // final delay and the version.
                                journeyJson += "," +(( multiTouchEvent.timestamp - previousTouch.timestamp)/1000.0) +"],[";
                                journeyJson += touches;
                                // the delayed tap and pan tasks use this gesture's journey, as the
                                // next down restarts journeyJson
                                final String completedJourney = journeyJson;


                                // Fewer than six events means a tap. That is a down followed by at
                                // most four moves, or, for a multiple tap whose down is counted
                                // twice, at most three moves. Six or more events go to the pan
                                // branch.
                                if (currentJourney.size() < 6) {
                                    TTLog.debug("TJ detected tap");
                                    tapOrPanDetected = true;
                                    try {
                                        // Waits for the locator of this gesture so hitViewLocator is
                                        // final before it is captured; for a WebView the latch is
                                        // already released.
                                        locatorLatch.await();

                                        // what to use in the closure
                                        final PointF completedOffset = new PointF(rawOffset.x, rawOffset.y);
                                        final PointF completedWebOffset = new PointF(webOffset.x, webOffset.y);
                                        final PointF completedNormalizedOffset = new PointF(normalizedOffset.x, normalizedOffset.y);
                                        // These snapshots are needed because resetRecording in the
                                        // finally clause clears hitView, hitViewLocator and
                                        // rawOffset right after scheduling, and the next down
                                        // overwrites the other fields before the task runs.
                                        final View completedHitView = hitView;
                                        final Locator completedHitViewLocator = hitViewLocator;
                                        final int completedTapCount = tapCount;
                                        TTLog.debug("TJ recording tap at " + rawOffset.x + ", "
                                                + rawOffset.y);
                                        // Press length in milliseconds from this up's down time.
                                        // It is passed on in seconds, so 180 ms becomes 0.18.
                                        final float duration = motionEvent.getEventTime()
                                                - motionEvent.getDownTime();
                                        // The decision is delayed by the double-tap timeout so
                                        // that a following tap can raise tapCount first. The task
                                        // then compares its snapshot with the live tapCount and
                                        // drops itself if they differ.
                                        scheduler.schedule(new Runnable() {
                                            @Override
                                            public void run() {
                                                //if we weren't cancelled and we have a view, record it
                                                if (!cancelled && completedHitViewLocator != null) {
                                                    // A pending select from the previous web tap turns
                                                    // this tap into the option choice. The select's
                                                    // locator is recorded with this tap's primary
                                                    // locator value as the option, and the pending
                                                    // select is then cleared.
                                                    if (selectLocator != null) {
                                                        // This is a click within a select (after the
                                                        // select tap).
                                                        TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
                                                        // When isTouchTestWeb is true the action is select
                                                        // with source mobile-web; otherwise it is webSelect.
                                                        // The same split chooses click or webClick and pan
                                                        // or webPan below.
                                                        builder.setAction(TouchTestDriver
                                                                .getInstance().isTouchTestWeb() ? "select" : "webSelect");
                                                        builder.setLocator(selectLocator
                                                                .toJson());
                                                        builder.setOptionLocator(completedHitViewLocator
                                                                .getPrimaryValue());
                                                        if (TouchTestDriver.getInstance()
                                                                .isTouchTestWeb()) {
                                                            builder.setSource("mobile-web");
                                                        }
                                                        TTRecorder.addAction(builder
                                                                .build());
                                                        selectLocator = null;
                                                    }
                                                    else {
                                                        TTRecordedAction lastAction = TTRecorder
                                                                .getLastRecordedAction();
                                                        // A tap whose primary locator value is text=Done,
                                                        // coming right after a webSelect action, is not
                                                        // recorded, because it completes that select.
                                                        if (lastAction != null
                                                                && lastAction
                                                                        .getAction()
                                                                        .equalsIgnoreCase(
                                                                                "webSelect")
                                                                && completedHitViewLocator
                                                                        .getPrimaryValue()
                                                                        .equalsIgnoreCase(
                                                                                "text=Done")) {
                                                            TTLog.debug("Rejecting a tap on \"Done\" button as it counts as webSelect completion.");
                                                            TTRecorder.setDidRecordAnAction(false);
                                                        }
                                                        else if (completedTapCount == tapCount) {
                                                            TTLog.logInfo("TJ recording the raw offset of the tap is ("
                                                                    + completedOffset.x
                                                                    + ", "
                                                                    + completedOffset.y + ").");
                                                            // Changes completedOffset, this gesture's copy, in place.
                                                            normalizeOffset(completedHitView, completedOffset);
                                                            TTLog.logInfo("TJ recording the normalized tap is now ("+completedOffset.x+", "+completedOffset.y+").");
                                                            // Web taps are recorded here as click or webClick
                                                            // actions with explicit options; every other view
                                                            // goes to recordTapWithOptions below.
                                                            if (completedHitView instanceof WebView || TouchTestDriver.getInstance().isTouchTestWeb()) {
                                                                if (TouchTestDriver.getInstance().isPendingType()) {
                                                                    TTRecorder.recordPendingType();
                                                                }

                                                                Map<String, String> tapOptions = new HashMap<String, String>();
                                                                // The options carry the press length in seconds, the
                                                                // offset inside the web element from
                                                                // locateWebElement, the tap count and a touch count
                                                                // of one. A 120 ms single tap at element offset
                                                                // (20,10) gives duration 0.12, tapOffset 20.0,10.0
                                                                // and tapCount 1.
                                                                tapOptions.put("duration", String.valueOf(duration/1000.0f));
                                                                tapOptions.put("tapOffset", completedWebOffset.x+","+completedWebOffset.y);
                                                                tapOptions.put("tapCount", String.valueOf(completedTapCount));
                                                                tapOptions.put("touchCount", "1");
                                                                TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
                                                                builder.setAction(TouchTestDriver//
                                                                        .getInstance().isTouchTestWeb() ? "click" : "webClick");

                                                                String elementType = completedHitViewLocator
                                                                        .getValueFor(LocatorStrategy.TAGNAME);
                                                                if (elementType != null
                                                                        && elementType
                                                                                .toLowerCase()
                                                                                .contains(
                                                                                        "select")) {
                                                                    // The tag type is "select".
                                                                    // Save the "select" locator
                                                                    // in case we need to
                                                                    // handle its following
                                                                    // "option" click before we
                                                                    // record another action.
                                                                    selectLocator = completedHitViewLocator;
                                                                    TTRecorder.setDidRecordAnAction(false);
                                                                }
                                                                // The journey is closed with a zero final delay and
                                                                // wrapped as [version,journey,0]], the same shape
                                                                // passed to recordTapWithOptions for native taps.
                                                                builder.setPrecision("["+precisionVersion+","+completedJourney+",0]]");
                                                                builder.setLocator(completedHitViewLocator
                                                                        .toJson()).setOptions(tapOptions);
                                                                // record this click if it isn't a date object
                                                                if (dateLocator == null) {
                                                                    TTRecorder.addAction(builder
                                                                            .build());
                                                                }
                                                                // The display name is the element type that
                                                                // locateWebElement stored from the script result,
                                                                // and it is matched against the date input types
                                                                // here without regard to case.
                                                                String elementTagName= completedHitViewLocator.getDisplayName();
                                                                //if it is an HTML5 date picker
                                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && ("date".equalsIgnoreCase(elementTagName) || "week".equalsIgnoreCase(elementTagName)
                                                                || "time".equalsIgnoreCase(elementTagName)
                                                                || "month".equalsIgnoreCase(elementTagName)
                                                                || "datetime-local".equalsIgnoreCase(elementTagName))){
                                                                    dateInputType = elementTagName;
                                                                    dateLocator = completedHitViewLocator;
                                                                    // Reads the input's value right away so that later
                                                                    // taps can tell whether the picker changed it. A
                                                                    // failed read leaves the earlier dateValue in place.
                                                                    dateElement = (TTNativeWebViewElement) TTNativeElement.elementWithView((WebView) completedHitView, true);
                                                                    try{
                                                                        dateValue = dateElement.getInputValue(dateLocator.getPrimaryValue());
                                                                    } catch (Exception e) {
                                                                        TTLog.debug("webSelectDate: Unable to get current date value for locator "+dateLocator.getPrimaryValue()+"\n" + e);
                                                                    }
                                                                    TTRecorder.setDidRecordAnAction(false);
                                                                }
                                                                //if we had a date or multi-date element
                                                                if (dateLocator != null){
                                                                    try{
                                                                        String newDateValue = dateElement.getInputValue(dateLocator.getPrimaryValue());
                                                                        if (!newDateValue.equals(dateValue)){
                                                                            // The type and the new value are held as finals for
                                                                            // the task. The select is delayed by the double-tap
                                                                            // timeout and is only added if recording is still on
                                                                            // when it runs.
                                                                            final String type = dateInputType;
                                                                            dateValue = newDateValue;
                                                                            scheduler.schedule(
                                                                                new Runnable(){ // webSelect lambda.
                                                                                    @Override
                                                                                    public void run(){
                                                                                        TTRecordedActionBuilder dateSelectBuilder = new TTRecordedActionBuilder();
                                                                                        dateSelectBuilder.setAction(TouchTestDriver.getInstance().isTouchTestWeb()
                                                                                                     ? "select"
                                                                                                     : "webSelect");
                                                                                        dateSelectBuilder.setLocator(dateLocator.toJson());
                                                                                        if (TouchTestDriver.getInstance().isTouchTestWeb()) {
                                                                                            dateSelectBuilder.setSource("mobile-web");
                                                                                        }
                                                                                        // Record the selected date.
                                                                                        if (TTRecorder.isRecording()) {
                                                                                            // The option locator is text= followed by the raw
                                                                                            // value the input reported.
                                                                                            dateSelectBuilder.setOptionLocator("text="+newDateValue);
                                                                                            TTLog.debug("webSelectDate: " + type + " value " + newDateValue);
                                                                                            TTRecorder.addAction(dateSelectBuilder.build());
                                                                                        }
                                                                                    }
                                                                                }, doubleTapTimeout, TimeUnit.MILLISECONDS);
                                                                        }
                                                                    }
                                                                    catch (Exception e)
                                                                    {
                                                                        TTLog.debug("Unable to get current date value for locator "+dateLocator.getPrimaryValue()+"\n" + e);
                                                                    }
                                                                }
                                                            }
                                                            else {
                                                                // The view's toString text is matched, so any hit
                                                                // view whose description contains NumberPicker is
                                                                // skipped.
                                                                if (!completedHitView.toString()
                                                                    .contains("NumberPicker")) {
                                                                    // We do not do tap-based
                                                                    // recording for
                                                                    // NumberPicker
                                                                    if (TouchTestDriver.getInstance()
                                                                            .isPendingType()) {
                                                                        TTRecorder.recordPendingType();
                                                                    }

                                                                    TTLog.debug("[TTM] Recording "
                                                                            + (completedTapCount == 2 ? "double" : "single")
                                                                            + " tap on "
                                                                            + completedHitViewLocator
                                                                            + " as multiple tap has been detected : "
                                                                            + tapCount);
                                                                    // Passes the first down's offset, not completedOffset,
                                                                    // and closes the last step with a 0-second delay
                                                                    // before wrapping it with precisionVersion.
                                                                    TTRecorder.recordTapWithOptions(
                                                                            completedHitView,
                                                                            completedHitViewLocator,
                                                                            completedNormalizedOffset,
                                                                            "["+precisionVersion+","+completedJourney+",0]]",
                                                                            duration
                                                                                    / 1000.0f,
                                                                            completedTapCount);
                                                                }
                                                            }
                                                        }
                                                        else {
                                                            TTLog.debug("[TTM] Dropping tap on "
                                                                    + completedHitViewLocator
                                                                    + " as multiple tap has been detected : "
                                                                    + tapCount);
                                                        }
                                                    }
                                                }
                                            }
                                        },
                                                doubleTapTimeout,
                                                TimeUnit.MILLISECONDS);
                                    } catch (InterruptedException ex) {
                                        TTLog.debug("TJ error " + ex);
                                    }
                                    finally {
                                        // Runs whether the wait succeeded or was interrupted, so
                                        // the next down starts with a cleared hit view, locator,
                                        // journey and raw offset. The scheduled task works from
                                        // its snapshots, apart from the live flags it reads again.
                                        resetRecording();
                                    }
                                } else {
                                    // The up joins the journey for a pan. panJourney receives a
                                    // copy because resetRecording clears currentJourney before the
                                    // scheduled task runs.
                                    currentJourney.add(multiTouchEvent);
                                    panJourney.clear();
                                    panJourney.addAll(currentJourney);
                                    try {
                                        TTLog.debug("TJ detected pan");
                                        tapOrPanDetected = true;
                                        locatorLatch.await();
                                        // what to use in the closure
                                        final View completedHitView = hitView;
                                        final Locator completedFinalHitViewLocator = hitViewLocator;
                                        final float completedXOffset = rawOffset.x;
                                        final float completedYOffset = rawOffset.y;
                                        final float completedWebViewXOffset = webOffset.x;
                                        final float completedWebViewYOffset = webOffset.y;
                                        TTLog.debug("TJ recording pan at "
                                                + completedXOffset + ", "
                                                + completedYOffset);
                                        // Runs as soon as the single scheduler thread is free,
                                        // with no delay. Because that thread is shared, the 600 ms
                                        // sleep below also holds back any queued tap and date
                                        // tasks.
                                        scheduler.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                Iterator<MultiTouchEvent> iter = panJourney.iterator();
                                                MultiTouchEvent previousEvent = iter.next();
                                                StringBuilder gestureJson = new StringBuilder("[");
                                                while (iter.hasNext()) {
                                                    MultiTouchEvent event = iter.next();
                                                    float deltaX = (event.getActionPointer().x -
                                                            previousEvent.getActionPointer().x);
                                                    float deltaY = (event.getActionPointer().y -
                                                            previousEvent.getActionPointer().y);
                                                    if (completedHitView instanceof WebView) {
                                                        final TTAbstractScreenShot.TTResultHolder ttResultHolder = new TTAbstractScreenShot.TTResultHolder();
                                                        ttResultHolder.floatValue = 1.0f;
                                                        try {
                                                            TouchTestHelper.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    ttResultHolder.floatValue = ((WebView)completedHitView).getScale();

                                                                }
                                                            });
                                                        } catch (Exception e) {
                                                            // keep the default scale
                                                        }
                                                        final float webPageScale = ttResultHolder.floatValue;
                                                        deltaX = deltaX/webPageScale;
                                                        deltaY = deltaY/webPageScale;
                                                    }
                                                    float deltaTime = ((event.getTimestamp() - previousEvent.getTimestamp()) / 1000.0f);
                                                    gestureJson.append("[");
                                                    gestureJson.append("[").append(deltaX).append(",").append(deltaY).append("],");
                                                    gestureJson.append("[0.0,0.0]," + deltaTime + "]");
                                                    if (iter.hasNext()) {
                                                        gestureJson.append(",");
                                                    }
                                                    previousEvent = event;
                                                }
                                                gestureJson.append("]");

                                                //if we weren't cancelled and we have a view, record it
                                                if (!cancelled && selectLocator == null) {
                                                    // Web pans use the web offset captured at the down
                                                    // and the journey wrapped as [version,journey]] with
                                                    // no final delay. Native views go through the
                                                    // recorder methods below.
                                                    if (completedHitView instanceof WebView && completedFinalHitViewLocator!= null) {
                                                        TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
                                                        builder.setAction(TouchTestDriver.getInstance().isTouchTestWeb()
                                                                ? "pan"
                                                                : "webPan");
                                                        builder.setLocator(completedFinalHitViewLocator.toJson());
                                                        builder.setPrecision("["+precisionVersion+","+completedJourney+"]]");
                                                        builder.setOffset(completedWebViewXOffset+","+completedWebViewYOffset);
                                                        TTRecorder.addAction(builder.build());
                                                    }

                                                    else if (!TTClassHelper
                                                            .isNumberPicker(completedHitView)) {
                                                        try {
                                                            // Waits 600 ms and then checks cancelled again, so a
                                                            // cancelRecordingOn or invalidatePrecisionRecording
                                                            // call within that window drops the native pan.
                                                            Thread.sleep(600L);
                                                        } catch (InterruptedException e) {
                                                            // nothing to do here
                                                        }
                                                        if (!cancelled) {
                                                            // Native journeys get a zero final delay before
                                                            // wrapping, which gives [version,journey,0]].
                                                            String journey = completedJourney + ",0]";

                                                            // A pan that started as the second touch of a
                                                            // multiple tap is recorded as a tap-and-pan.
                                                            // multipleTap is read live here, not taken from a
                                                            // snapshot.
                                                            if (multipleTap) {
                                                                TTRecorder.recordTapPanWithOptions(
                                                                        completedHitView,
                                                                        completedFinalHitViewLocator,
                                                                        completedXOffset,
                                                                        completedYOffset,
                                                                        "["+precisionVersion+","+journey+"]");
                                                            }
                                                            else {
                                                                // Displacement is the first down's action pointer
                                                                // minus this up's action pointer, truncated to ints
                                                                // and compared squared against the touch slop. With
                                                                // a slop of 8, a move of (5,5) gives 50, not over
                                                                // 64, and becomes a single tap; a move of (6,6)
                                                                // gives 72 and becomes a pan.
                                                                int dx = (int)(firstTouch
                                                                        .getActionPointer().x - multiTouchEvent
                                                                        .getActionPointer().x);
                                                                int dy = (int)(firstTouch
                                                                        .getActionPointer().y - multiTouchEvent
                                                                        .getActionPointer().y);
                                                                if (dx * dx + dy * dy > touchSlop
                                                                        * touchSlop) {
                                                                    TTRecorder.recordPanWithOptions(
                                                                            completedHitView,
                                                                            completedFinalHitViewLocator,
                                                                            completedXOffset,
                                                                            completedYOffset,
                                                                            "["+precisionVersion+","+journey+"]");
                                                                }
                                                                else {
                                                                    // The duration uses the up's own down time, so it
                                                                    // spans the whole press in milliseconds before the
                                                                    // division by 1000.
                                                                    float duration = motionEvent
                                                                            .getEventTime()
                                                                            - motionEvent
                                                                                    .getDownTime();
                                                                    // Movement within the touch slop is recorded as a
                                                                    // single tap (count 1) at the gesture's offset.
                                                                    TTRecorder.recordTapWithOptions(
                                                                            completedHitView,
                                                                            completedFinalHitViewLocator,
                                                                            new PointF(completedXOffset, completedYOffset),
                                                                            "["+precisionVersion+","+journey+"]",
                                                                            duration/1000.0f,
                                                                            1);
                                                                }
                                                            }
                                                            tapOrPanDetected = true;
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    } catch (InterruptedException ex) {
                                        TTLog.debug("TJ error " + ex);
                                    }
                                    finally {
                                        resetRecording();
                                    }
                                }
                            }
                            else {
                                TTLog.debug("TJ Unable to record, empty journey");
                                resetRecording();
                            }
                        }

                        if (previousUpEvent != null) {
                            previousUpEvent.recycle();
                        }
                        // The up copy is refreshed for every up while recording, including a
                        // lifted extra pointer. It is the reference from which the next down's
                        // isDoubleTap measures time.
                        previousUpEvent = MotionEvent.obtain(motionEvent);

                        // append the up event to the journey
                        if (hitView != null) {
                            // hitView is still set here only when the tap and pan branches were
                            // skipped for a multi-touch gesture, because each of their paths ends
                            // in resetRecording.
                            offsetPointers(motionEvent, multiTouchEvent);

                            String touches = "";
                            // The lifting pointer is written with a zero delta and the up code 3;
                            // each remaining pointer is written with its movement since
                            // previousTouch and the move code 1.
                            for (int i = 0; i < multiTouchEvent.getPointerCount(); i++) {
                                touches = touches + ((i > 0) ? "," : "");
                                if (i == multiTouchEvent.actionIndex) {
                                    TTLog.debug("MT: Pointer " + i + " went up at "
                                            + multiTouchEvent.getActionPointer());
                                    touches += ("[" + 0 + "," + 0 + "," //
                                            + MultiTouchEvent.TOUCH_UP + "]");
                                }
                                else {
                                    PointerCoords delta = subtractCoords(multiTouchEvent.getPointer(i).coords, previousTouch.getPointer(i).coords);
                                    touches += ("[" + delta.x + "," + delta.y + "," //
                                            + MultiTouchEvent.TOUCH_MOVE + "]");
                                }
                            }

                            journeyJson += "," +(( multiTouchEvent.timestamp - previousTouch.timestamp)/1000.0) +"],[";
                            journeyJson += touches;

                            TTLog.log("MT: Pointer " + multiTouchEvent.actionIndex
                                    + " went up at " + multiTouchEvent.getActionPointer());

                            // Only when the lifting pointer is the last one, so that the up has a
                            // single pointer, is the journey closed with a zero delay and written
                            // as one multi-touch action. Earlier lifts only add a step.
                            if (!tapOrPanDetected) {
                                if (multiTouchEvent.getPointerCount() == 1) {
                                    journeyJson += ",0]";
                                    TTLog.log("MT: ============Multi-touch End============");
                                    // startCoords from the first single-pointer down gives the
                                    // recorded offset, and journeyJson gives the whole
                                    // multi-pointer journey.
                                    recordMultiTouch(hitView, hitViewLocator, startCoords, journeyJson);
                                    resetRecording();
                                }
                            }
                        }
                    } // end IsRecording
                } else if (multiTouchEvent.getAction() == MultiTouchEvent.TOUCH_MOVE) {
                    if (hitView != null) {
                        // Moves are counted in currentJourney, which decides tap or pan at the up.
                        // A move with two or more pointers also marks the gesture as multi-touch.
                        currentJourney.add(multiTouchEvent);
                        if (multiTouchEvent.getPointerCount() > 1) {
                            multiTouch = true;
                        }
                        offsetPointers(motionEvent, multiTouchEvent);

                        String touches = "";
                        for (int i = 0; i < multiTouchEvent.getPointerCount(); i++) {
                            TTLog.debug("MT: Pointer " + i + " moved to "
                                    + multiTouchEvent.getPointer(i));

                            touches = touches + ((i > 0) ? "," : "");

                            // Pointers that previousTouch already had get their delta and code 1.
                            // A pointer that previousTouch lacked is tagged with the down code 0
                            // and measured from previousTouch's last pointer.
                            PointerCoords coords = multiTouchEvent.getPointer(i).coords;
                            if (i < previousTouch.getPointerCount()) {
                                PointerCoords delta = subtractCoords(coords, previousTouch.getPointer(i).coords);
                                touches += ("[" + delta.x + "," + delta.y + "," //
                                        + MultiTouchEvent.TOUCH_MOVE + "]");
                            }
                            else {
                                PointerCoords delta = subtractCoords(coords, previousTouch.getLastPointer().coords);
                                touches += ("[" + delta.x + "," + delta.y + "," //
                                        + MultiTouchEvent.TOUCH_DOWN + "]");
                            }
                        }

                        journeyJson += "," +(( multiTouchEvent.timestamp - previousTouch.timestamp)/1000.0) +"],[";
                        journeyJson += touches;
                    }
                } else if (multiTouchEvent.getAction() == MultiTouchEvent.TOUCH_CANCEL) {
                    // A cancel drops the gesture without recording it. Tasks already scheduled for
                    // earlier taps still run.
                    TTLog.debug("TJ cancelled");
                    resetRecording();
                }
            }
            // previousTouch becomes this entry for every handled action, so each step's delay and
            // deltas are measured from the entry just before it.
            previousTouch = multiTouchEvent;
        }
    }



    /**
     * Locate the selected web element.
     *
     * @return the Locator for the selected web element.
     */
    private Locator locateWebElement() {
        // Returns null when the script gives no result or its JSON cannot be parsed. webOffset is
        // only updated on a successful parse, so otherwise it keeps the previous gesture's value.
        Locator webLocator = null;
        // before evaluating, confirm we have a supported WebView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isWebViewSupported()) {
            webLocator = Locator.fromRawValue(WEB_NOT_SUPPORTED_MESSAGE);
        } else { // no need to warn/evaluate
            // Boolean.valueOf is true only for the string true, ignoring case. A null or any other
            // reply therefore reloads the recorder scripts into the page before inspecting.
            if(!Boolean.valueOf(TTAUTJavaScriptEvaluator.getInstance().getValue((WebView) hitView, "window.ttr_initialized"))) {
                TTWebViewClientWrapper.loadScripts((WebView) hitView, true);
            }

            // getScale is the page zoom. Dividing rawOffset by it turns view pixels into page
            // units, so a touch at (300,150) with scale 1.5 is sent as (200,100).
            float currentScale = ((WebView)hitView).getScale();

            // apply scaling inversely to the passed-in offsets when sending them to JavaScript
            final float scaledXOffset = rawOffset.x / currentScale;
            final float scaledYOffset = rawOffset.y / currentScale;

            String info = TTAUTJavaScriptEvaluator.getInstance().execute((WebView) hitView,
                    "javascript:window.TouchTestLocator.inspectWithPoint(" + scaledXOffset + //
                            ", " + scaledYOffset + ");");
            if (info != null && info.length() > 0) {
                try {
                    JSONObject tapInfo = new JSONObject(new JSONTokener(info));
                    int clientX = tapInfo.getInt("x");
                    int clientY = tapInfo.getInt("y");
                    // The script's x and y are subtracted from the truncated page point to give
                    // the offset inside the element. With the point (200,100) and a reply of x 180
                    // and y 90, webOffset is (20,10).
                    webOffset.x = (int) scaledXOffset - clientX;
                    webOffset.y = (int) scaledYOffset - clientY;
                    // The locators object becomes the Locator, and the type string becomes its
                    // display name, which the tap task later matches against the date input types.
                    webLocator = Locator.parse(tapInfo.getJSONObject("locators").toString());
                    webLocator.setDisplayName(tapInfo.getString("type"));
                    TTLog.log("webTap on locator: "+webLocator+", elementType: "+webLocator.getDisplayName());
                } catch (JSONException e) {
                    TTLog.log("Unable to record webview (" + scaledXOffset //
                            + "," + scaledYOffset + "/" + info + ")", e);
                }
            }
        }
        return webLocator;
    }

    /**
     * @return true if the current Android version supports the version of WebView being used, false otherwise
     */
    private boolean isWebViewSupported() {
        // Checked once and cached. The answer is kept for the life of the instance, because both
        // flags are only set here.
        if (!webViewChecked) {
            // WebView is supported from version 40
            PackageManager packageManager = TTActivityManager.getInstance().getCurrentActivity().getActivity()
                    .getPackageManager();
            try {
                // Only the digits before the first dot are compared with 40. A version of 38.0.1
                // gives 38 and is unsupported; 52.0.2743 gives 52 and is supported. A name with
                // neither a dot nor a space leaves the previous answer, which is false at first.
                String versionName = packageManager.getPackageInfo("com.google.android.webview",
                        1).versionName; // e.g. 40.0.2214.89
                if (versionName.contains(" ")) { // e.g. 49.0.2623.76 beta 76
                    versionName = versionName.substring(0, versionName.indexOf(" "));
                    if (!versionName.contains(".")) {
                        webViewSupported = Integer.parseInt(versionName) >= 40;
                    }
                }
                if (versionName.contains(".")) {
                    webViewSupported = Integer.parseInt(versionName.substring(0,
                            versionName.indexOf("."))) >= 40;
                }
            }
            catch (PackageManager.NameNotFoundException e) {
                // A device without that package is treated as unsupported.
                webViewSupported = false;
            }
            webViewChecked = true;
        }
        return webViewSupported;
    }

    /**
     * Ends the current gesture by clearing the hit view, its locator, the event list and
     * rawOffset. journeyJson, tapCount, multipleTap, multiTouch, previousTouch, firstTouch and the
     * web and normalized offsets are left for the next down to overwrite or reuse.
     */
    private void resetRecording() {
        TTLog.debug("TJ completed");
        hitView = null;
        hitViewLocator = null;
        currentJourney.clear();
        rawOffset.x = 0;
        rawOffset.y = 0;
    }

    /**
     * Marks the gesture cancelled only while recording and only when the given view is the current
     * hit view, compared by identity. Scheduled tap and pan tasks read the flag when they run, and
     * the next down clears it.
     */
    public void cancelRecordingOn(View view) {
        if (TTRecorder.isRecording()) {
            if (hitView == view) {
                TTLog.debug("TJ recording cancelled on " + view);
                cancelled = true;
            }
        }
    }

    /**
     * Cancels the current gesture whatever view it is on and whether or not recording is active.
     * The effect lasts until the next down resets the flag.
     */
    public void invalidatePrecisionRecording(){
        TTLog.debug("TJ recording cancelled");
        cancelled = true;
    }

    /**
     * Normalizes coordinate values to fit within the coordinate system of the
     * given view. If not so, modifies the given coordinates to be in the view.
     *
     * @param view View
     * @param coordinates New Coordinates
     */
    private void normalizeOffset(View view, PointF coordinates) {
        if (view == null) {
            TTLog.logInfo("Was not able to normalize the coordinates since the view was null.");
        } else {
            // Normalize x
            if (coordinates.x < 0 || coordinates.x > view.getWidth()) {
                TTLog.debug("Raw coordinates offset x is outside of"
                        + " the view it's located in: " + coordinates.x);
                coordinates.x = view.getWidth() / 2;
                TTLog.debug("Coordinate x changed to " + coordinates.x);
            }
            // Normalize y
            if (coordinates.y < 0 || coordinates.y > view.getHeight()) {
                TTLog.debug("Raw coordinates offset y is outside of"
                        + " the view it's located in: " + coordinates.y);
                coordinates.y = view.getHeight() / 2;
                TTLog.debug("Coordinate y changed to " + coordinates.y);
            }
        }
    }

    ///// ////// ///////////// MOTION EVENT PARSING //////////////////////////////////

    /**
     * Identify how many touches were present in the given event, and whether or not they are in
     * down, move, or up state.
     *
     * @param motionEvent - Motion event to be processed.
     * @return a list containing the MultiTouchEvent built from the motion event.
     */
    public static List<MultiTouchEvent> getMultiTouchEvents(MotionEvent motionEvent) {
        // Always returns a list with exactly one entry, holding every pointer of the event in
        // index order. Each TouchPointer carries the whole event's masked action, not a
        // per-pointer state, and its x and y come from getX and getY; the view-relative coords are
        // only set later by the recorder.
        final List<MultiTouchEvent> multiTouches = new ArrayList<MultiTouchEvent>();
        int pointerCount = motionEvent.getPointerCount();
        TTLog.log("getMultiTouchEvents motionEvent: " + motionEvent);
        final List<TouchPointer> pointers = new ArrayList<>();
        for (int i = 0; i < pointerCount; i++) {
            pointers.add(new TouchPointer(motionEvent.getPointerId(i), //
                    motionEvent.getActionMasked(), motionEvent.getX(i), motionEvent.getY(i)));
        }
        MultiTouchEvent multiTouchEvent = new MultiTouchEvent(pointers, //
                motionEvent.getActionMasked(), motionEvent.getActionIndex(), //
                motionEvent.getEventTime());
        TTLog.log("getMultiTouchEvents multiTouchEvent: " + multiTouchEvent);
        multiTouches.add(multiTouchEvent);
        return multiTouches;
    }

    /**
     * @return an (x, y) coordinate point with coordinates (0, 0).
     */
    private PointerCoords zeroCoords() {
        PointerCoords coords = new PointerCoords();
        coords.x = 0f;
        coords.y = 0f;
        return coords;
    }

    /**
     * Calculates the given view's point of being touched in terms of the touched view. This is
     * calculated by obtaining the touched view's top-left corner location in window coordinates,
     * subtracting that point's coordinates from the raw X, Y location of the touch, and
     * assigning the resulting values to the PointerCoords.
     *
     * @param view View that this event will be associated with.
     * @param motionEvent MotionEvent to extract X, Y position from.
     * @return PointerCoords object containing X, Y location of the touch event.
     */
    private PointerCoords getPointerCoordsInView(View view, MotionEvent motionEvent) {
        // Raw screen coordinates minus the view's window location. For a raw touch at (50,300) and
        // a view at (0,240) in its window, the result is (50,60).
        PointerCoords pointerCoords = new PointerCoords();
        int[] viewLoc = new int[2];
        view.getLocationInWindow(viewLoc);
        pointerCoords.x = motionEvent.getRawX() - viewLoc[0];
        pointerCoords.y = motionEvent.getRawY() - viewLoc[1];
        return pointerCoords;
    }

    /**
     * Given a reference point and a MultiTouchEvent, create a PointerCoords that contains a
     * delta x, y value between the reference point and the pointer at the given index.
     *
     * @param reference Point reference point to subtract X, Y position from.
     * @param multiTouchEvent MultiTouchEvent to extract X, Y position from.
     * @param indexToUse Index of the pointer to extract coordinates from.
     * @return PointerCoords object containing X, Y location of the touch event.
     */
    private PointerCoords getRelativeCoords(Point reference, MultiTouchEvent multiTouchEvent, //
            int indexToUse) {
        PointerCoords pointerCoords = new PointerCoords();
        // Uses the pointer's x and y, the event values from getX and getY, not its coords. With
        // the pointer at (120,400) and the reference at (20,300), the result is (100,100).
        pointerCoords.x = multiTouchEvent.getPointer(indexToUse).x - reference.x;
        pointerCoords.y = multiTouchEvent.getPointer(indexToUse).y - reference.y;
        return pointerCoords;
    }

    /**
     * Return PointerCoords of the location difference between the provided coordinates.
     *
     * @param left Left-hand coordinates.
     * @param right Right-hand coordinates.
     * @return PointerCoords result of left-right.
     */
    private PointerCoords subtractCoords(PointerCoords left, PointerCoords right) {
        // Returns a new object and leaves both inputs unchanged, which is why startCoords can be
        // taken as coords minus zero.
        final PointerCoords coords = new PointerCoords();
        coords.x = left.x - right.x;
        coords.y = left.y - right.y;
        return coords;
    }

    /**
     * Offset all PointerCoords in the given MultiTouchEvent by the hitViewLocation point such that
     * they are relative to the hit view's top-left corner.
     *
     * @param motionEvent MotionEvent to be updated.
     * @param multiTouchEvent MultiTouchEvent to be updated.
     */
    private void offsetPointers(MotionEvent motionEvent, MultiTouchEvent multiTouchEvent) {
        // Each pointer gets a newly created coords object, replacing any set earlier.
        // hitViewLocation must already have been set by a down that found a hit view.
        for (int i = 0; i < multiTouchEvent.getPointerCount(); i++) {
            PointerCoords pointerCoords = getRelativeCoords(hitViewLocation, multiTouchEvent, i);
            multiTouchEvent.getPointer(i).setCoords(pointerCoords);
        }
    }

    /**
     * Writes a Multi Touch command for the current MultiTouch sequence to the command stream, if
     * any touches were detected, and we are currently recording.
     *
     * @param view View that was touched.
     * @param loc Locator of the view.
     * @param coords Start point coordinates.
     * @param precision String with the precision of the gesture.
     */
    private void recordMultiTouch(View view, Locator loc, PointerCoords coords, //
            String precision) {
        // The journey is wrapped here as [version,journey]; the caller has already appended its
        // closing zero delay.
        String precisionValue = "["+precisionVersion+","+precision+"]";
        TTLog.log("Record multi-touch, jsonPrecision: "+precisionValue);
        if (TTRecorder.isRecording()) {
            // WebView gestures and gestures without a resolved locator write nothing, but the
            // multi-touch flag is still cleared below.
            if (loc != null && !(view instanceof WebView)) {
                TTRecorder.addRecordedAction(view, new TTRecordedActionBuilder()
                        .setAction(TTAppAction.MULTI_TOUCH.toString()).setLocator(loc.toJson())
                        .setPrecision(precisionValue).setOffset(coords.x + "," + coords.y)
                        .build());
            }
        }
        multiTouch = false; // this marks the end of the multitouch "session"
    }

    /**
     * Resolves the locator of the hit view: directly for web views, on the locator executor
     * otherwise.
     * @param decorView Main Android decor view -- used for hit tests.
     */
    private void locateHitView(final View decorView) {
        // A WebView is resolved on the calling thread. Before that, a WebView selection action is
        // recorded when this is the first web hit and more than one WebView is listed, or when a
        // different WebView from last time was hit.
        if (hitView instanceof WebView) {
            if (selectedWebView == null) {
                Locator allLoc = TTRecorder.getAllLocator(decorView, hitView, true, null, false);
                try {
                    if (TTAutomationTaskHandler.findWebViewWithWaitInList(
                            "kindof=android.webkit.WebView", 5000, false).size() > 1) {
                        //there is more than one webview, we log.
                        TTRecorder.recordSelectWebView(allLoc);
                    }
                } catch (Exception e) {
                    TTLog.log("Finding a web view failed with error: "+e.getMessage());
                }
            } else if (hitView != selectedWebView) {
                //selected another webview, we log.
                Locator allLoc = TTRecorder.getAllLocator(decorView, hitView, true, null, false);
                TTRecorder.recordSelectWebView(allLoc);
            }
            hitViewLocator = locateWebElement(); //does not need UI thread
            //the locator is resolved, so notify the recording thread
            locatorLatch.countDown();
            // Stored after the locator is resolved, so the next web hit is compared against this
            // view.
            selectedWebView = (WebView) hitView;
        }
        else {
            // For a native View, resolve the locator on a separate thread.
            TTLog.debug("Obtaining hit view locator using decorView: " + decorView);
            // The runnable reads hitView and writes hitViewLocator when it runs, not from captured
            // values. If hitView has been cleared by then, no locator is resolved, but the latch
            // is still released so a waiting up returns.
            locatorExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        TTLog.debug("Starting Locator");
                        if (hitView != null) {
                            long startTime = System.currentTimeMillis();
                            hitViewLocator = TTRecorder.getAllLocator(decorView, hitView, true, null, false);
                            TTLog.debug("Native: TJ Locator resolved in "
                                    + (System.currentTimeMillis() - startTime) + " msec for "
                                    + hitView);
                        }
                        else {
                            TTLog.debug("No attempt to Locator -- hitView was null");
                        }
                        // notify any threads waiting on the locator
                        locatorLatch.countDown();
                    }
                });
        }
    }

    /**
     * Returns true if the view passed in is a KeyboardView and we are performing a recording.
     * @param hitView The view to compare against KeyboardView.
     * @return true if it's both a KeyboardView and we are recording.
     */
    private boolean isKeyboardViewRecording(View hitView) {
        // instanceof is false for null, so a missing hit view never counts as a keyboard.
        if (hitView instanceof KeyboardView) {
            if (TTRecorder.isRecording()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Container class for one pointer in a multi-touch event.
     */
    public static class TouchPointer {

        /**
         * Position from getX and getY of the source event. offsetPointers and setCoords leave it
         * unchanged and write coords instead.
         */
        public float x;

        public float y;

        /**
         * Android pointer id, which stays the same for one finger across events while its index in
         * the event may change.
         */
        int id;

        /**
         * View-relative position, set after construction by setCoords or setPosition and null
         * until one of them runs.
         */
        MotionEvent.PointerCoords coords;

        /**
         * Masked action of the whole event this pointer came from, stored without mapping to the
         * TOUCH_ codes.
         */
        int action;

        public TouchPointer(int id, int action, float x, float y) {
            this.id = id;
            this.action = action;
            this.x = x;
            this.y = y;
        }

        public int getAction() {
            return action;
        }

        public int getId() {
            return id;
        }


        public void setId(int id) {
            this.id = id;
        }

        /**
         * Creates coords on first use and then updates that same object in place, which also
         * changes any other holder of that object, such as one passed in earlier through
         * setCoords.
         */
        public void setPosition(float x, float y) {
            if (coords == null)
                coords = new MotionEvent.PointerCoords();
            coords.x = x;
            coords.y = y;
        }

        /**
         * Stores the given object itself, so later changes made through either reference are
         * shared.
         */
        public void setCoords(MotionEvent.PointerCoords coords) {
            this.coords = coords;
        }

        @Override
        public String toString() {
            return "[" + id + ": x=" + x + ", y=" + y + "]";
        }
    }

    /**
     * Single touch event on the device
     */
    public static class MultiTouchEvent {
        /**
         * Gesture codes written into the journey triples: 0 for down, 1 for move, 2 for stationary
         * and 3 for up. The cancel code 4 is not written into any journey here.
         */
        public static final int TOUCH_DOWN = 0;

        public static final int TOUCH_MOVE = 1;

        public static final int TOUCH_STATIONARY = 2;

        public static final int TOUCH_UP = 3;

        public static final int TOUCH_CANCEL = 4;

        /**
         * Pointers in the index order of the source event; getActionPointer, getPointer and
         * getLastPointer all index into this list.
         */
        List<TouchPointer> pointers;

        int action;

        /**
         * Index into pointers of the pointer that went down or up.
         */
        int actionIndex;

        /**
         * Event time in milliseconds as given by getEventTime. Journey delays divide differences
         * of it by 1000.
         */
        long timestamp;

        public MultiTouchEvent(List<TouchPointer> pointers, int action, int actionIndex, //
                long timestamp) {
            this.pointers = pointers;
            // Maps the Android action onto the TOUCH_ codes, grouping every pointer-down variant
            // as a down and every pointer-up variant as an up. Any other action keeps its Android
            // value, and onMultiTouchEvents acts on it only where that value equals one of the
            // TOUCH_ codes.
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_2_DOWN:
                case MotionEvent.ACTION_POINTER_3_DOWN:
                    this.action = TOUCH_DOWN;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_POINTER_2_UP:
                case MotionEvent.ACTION_POINTER_3_UP:
                    this.action = TOUCH_UP;
                    break;
                case MotionEvent.ACTION_MOVE:
                    this.action = TOUCH_MOVE;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    this.action = TOUCH_CANCEL;
                    break;
                default:
                    this.action = action;
            }
            this.actionIndex = actionIndex;
            this.timestamp = timestamp;
        }

        public int getPointerCount() {
            return pointers.size();
        }

        /**
         * Fills each slot with its own position, so three pointers give {0,1,2} whatever their
         * Android ids are.
         */
        public int[] getPointerIds() {
            int[] pointerIds = new int[pointers.size()];
            for (int i = 0; i < pointerIds.length; i++) {
                pointerIds[i] = i;
            }
            return pointerIds;
        }

        public int getAction() {
            return action;
        }

        /**
         * List lookup at actionIndex; it throws IndexOutOfBoundsException when the index is
         * outside the list.
         */
        public TouchPointer getActionPointer() {
            return pointers.get(actionIndex);
        }

        public TouchPointer getPointer(int i) {
            return pointers.get(i);
        }

        /**
         * Throws IndexOutOfBoundsException for an empty pointer list, because the index is then
         * -1.
         */
        public TouchPointer getLastPointer() {
            return pointers.get(pointers.size() - 1);
        }

        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public String toString() {
            return "MultiTouchEvent [" + pointers + ", action=" + action + ", actionIndex="
                    + actionIndex + ", timestamp=" + timestamp + "]";
        }
    }

    /**
     * Holds the same action mapping and accessors as MultiTouchEvent, and adds a settable
     * timestamp, an action index getter and lookup by Android pointer id.
     */
    public static class MultiTouchEventRecord {
        /**
         * Same values as MultiTouchEvent's constants, so codes from either class compare equal.
         */
        public static final int TOUCH_DOWN = 0;

        public static final int TOUCH_MOVE = 1;

        public static final int TOUCH_STATIONARY = 2;

        public static final int TOUCH_UP = 3;

        List<TouchPointer> pointers;

        int action;

        int actionIndex;

        long timestamp;

        public MultiTouchEventRecord(List<TouchPointer> pointers, int action, int actionIndex,
                long timestamp) {
            this.pointers = pointers;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_2_DOWN:
                case MotionEvent.ACTION_POINTER_3_DOWN:
                    this.action = TOUCH_DOWN;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_POINTER_2_UP:
                case MotionEvent.ACTION_POINTER_3_UP:
                    this.action = TOUCH_UP;
                    break;
                case MotionEvent.ACTION_MOVE:
                    this.action = TOUCH_MOVE;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // Uses MultiTouchEvent's cancel code because this class declares none, so a
                    // cancel becomes 4 in both classes.
                    this.action = MultiTouchEvent.TOUCH_CANCEL;
                    break;
                default:
                    this.action = action;
            }
            this.actionIndex = actionIndex;
            this.timestamp = timestamp;
        }

        public int getPointerCount() {
            return pointers.size();
        }

        /**
         * Unlike MultiTouchEvent, returns the stored Android ids in list order, so pointers with
         * ids 0 and 2 give {0,2}.
         */
        public int[] getPointerIds() {
            int[] pointerIds = new int[pointers.size()];
            for (int i = 0; i < pointerIds.length; i++) {
                pointerIds[i] = pointers.get(i).id;
            }
            return pointerIds;
        }

        public int getAction() {
            return action;
        }

        public int getActionIndex() {
            return actionIndex;
        }

        public TouchPointer getActionPointer() {
            return pointers.get(actionIndex);
        }

        public TouchPointer getPointer(int i) {
            return pointers.get(i);
        }

        public TouchPointer getLastPointer() {
            return pointers.get(pointers.size() - 1);
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp){
            this.timestamp =timestamp;
        }

        /**
         * Linear search by Android pointer id; returns the first match, or null when no pointer
         * has that id.
         */
        public TouchPointer findPointerById(int id){
         for(TouchPointer pointer:pointers){
              if(pointer.id == id){
                  return pointer;
              }
          }
            return null;
        }

        @Override
        public String toString() {
            return "MultiTouchEvent [" + pointers + ", action=" + action + ", actionIndex="
                    + actionIndex + ", timestamp=" + timestamp + "]";
        }
    }
}
