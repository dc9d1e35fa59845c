/*
 * Tracks the app's windows by reading the window manager's list of view roots through reflection
 * on a background thread, and keeps each decor view paired with its Window or PopupWindow in two
 * index-aligned lists, newest first. init starts that thread. Each refreshViews pass registers new
 * or replaced roots, wraps window callbacks and popup touch interceptors, drops roots the window
 * manager no longer reports, and notifies listeners on the handler thread. getCurrentActivity
 * waits on a latch until the first Activity window is registered, then scans the lists for the top
 * shown decor view, its activity and any popup. rootElement puts those decor views under one
 * synthetic parent for lookup, and a separate set of caches maps tap locators of buttons inside
 * watched sub-window views back to those buttons.
 */
package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.PopupWindow;

import com.dalnonex.android.proxy.TTWindowCallback;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.hittest.DecorViewChangedListener;
import com.dalnonex.android.touchtest.recording.hittest.TTHitTester;
import com.dalnonex.android.touchtest.taskhandler.TTViewChange;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocatorPopover;
import com.dalnonex.android.utils.RecursiveViewIterator;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;

/**
 * Maintain the Activities and rootElement used for lookup
 */
public class TTActivityManager {
	/**
	 * Root objects reported at the latest refresh. The updater thread rebuilds this set on every
	 * pass, and refreshViews uses it to find decor views whose root has disappeared.
	 */
	protected HashSet<Object> rootObjects;
	/**
	 * Object whose mRoots field lists the view roots. It is resolved once, together with
	 * ROOTS_FIELD, on the first getRootObjects call.
	 */
	private static Object GLOBAL_WINDOW_MANAGER;
	private static final Object LOCK = new Object();
	/**
	 * Sentinel handed to the updater thread while no activity is known, so that thread never waits
	 * on a latch that only its own registrations can release. logState compares against it by
	 * identity.
	 */
	private static final TTCurrentActivity EMPTY_ACTIVITY = new TTCurrentActivity();
	
	// read by the updater thread while the agent's thread adds to it
	private Set<View> subWindowViews = new CopyOnWriteArraySet<View>();
	/**
	 * Maps each watched Button to the top view it was found under. The keys are weak, so an entry
	 * disappears once its button is collected.
	 */
	private WeakHashMap<View, View> subWindowToTopView = new WeakHashMap<View,View>();
	/**
	 * Keys are a locator string followed by getUniqueViewKey of the top view. Values are weak, so
	 * a lookup for a collected view returns null.
	 */
	private HashMap<String, WeakReference<View>> locatorCache = new HashMap<String, WeakReference<View>>();
	/**
	 * Written by the updater thread in refreshViews and read from any thread through
	 * isWindowRetrievedFromSystem, hence volatile.
	 */
	private volatile static boolean windowRetrievedFromSystem = false;
	
	/**
	 * An element whose view is a synthetic ViewGroup that reports the given elements' views as its
	 * children, so a lookup starting here walks several windows as one tree. Layout is a no-op;
	 * only child enumeration and toString are overridden.
	 */
	public static class TTRootElement extends TTNativeElement {

		private final TTNativeElement[] roots;

		/**
		 * The anonymous group reads rootElements directly, so its children are always those of the
		 * array kept in roots.
		 */
		protected TTRootElement(Context ctx, final TTNativeElement[] rootElements) {
			super(new ViewGroup(ctx) {

				@Override
				protected void onLayout(boolean changed, int l, int t, int r, int b) {
				}

				@Override
				public int getChildCount() {
					return rootElements.length;
				}

				@Override
				public View getChildAt(int index) {
					// The index must be below rootElements.length; otherwise an
					// ArrayIndexOutOfBoundsException is thrown.
					return rootElements[index].getView();
				}
				

				@Override
				public String toString() {
					return "ApplicationRoot";
				}

			}, true);
			roots = rootElements;
		}

		public TTNativeElement[] getRoots() {
			return roots;
		}
	}

	/**
	 * Together with MAX_ACTIVITY_ATTEMPTS, getCurrentActivity tries findCurrentActivity up to 10
	 * times, sleeping 100 ms after each miss, which is roughly one second before it gives up.
	 */
	private static final int RETRY_DELAY_MS = 100; 

	private static final int MAX_ACTIVITY_ATTEMPTS = 10; 

	/**
	 * The last successful result of getCurrentActivity. While it is null, registering an Activity
	 * window counts down initLatch.
	 */
	private TTCurrentActivity currentActivity;
	/**
	 * decorViews and windowsOrPopupWindows are kept index-aligned: entry i of one is owned by
	 * entry i of the other, and findCurrentActivity depends on this. Every change to either list
	 * happens while holding the decorViews monitor.
	 */
	private final List<View> decorViews;
	/**
	 * A scratch snapshot, so the removal loop in refreshViews can remove items from decorViews
	 * while iterating over it.
	 */
	private final List<View> decorViewsCopy;
	private final List<Object> windowsOrPopupWindows;
	/**
	 * Decor view to its owning Window or PopupWindow. getWindowContext and the removal of stale
	 * roots read it.
	 */
	private final Map<View, Object> decorViewToWindow;

	/**
	 * The reverse of viewRoots. It tells refreshViews which registered decor views belong to roots
	 * that are no longer reported.
	 */
	private final Map<View, Object> decorViewToRoot;

	/**
	 * refreshViews refuses to run on any other thread, and getCurrentActivity never blocks on this
	 * thread.
	 */
	private Thread updaterThread;

	/**
	 * Root object to the decor view last seen attached to it. A different view for the same root
	 * means the window's view was replaced.
	 */
	private final Map<Object, View> viewRoots;

	/**
	 * The polling loop runs while this is true. It is set before the thread starts, so the first
	 * loop check passes.
	 */
	private volatile boolean running;

	/**
	 * Used only to reach the global window manager when WindowManagerImpl has no getDefault
	 * method.
	 */
	private Activity mainActivity;

	/**
	 * Per view class, the reflected field that holds the view's owning window.
	 */
	private final HashMap<Class, Field> thisFieldCache;

	/**
	 * Resolved on first use by wrapCallback. Both reflective branches share this one cached
	 * constructor.
	 */
	private Constructor<? extends TTWindowCallback> wrapperConstructor;

	/**
	 * The mView field of the view-root class, resolved once.
	 */
	private Field viewRootViewField;

	/**
	 * The root array from the latest pass that saw a change. logState prints it.
	 */
	private Object[] windowManagerRoots;

	/**
	 * Elements whose view hierarchies logState prints.
	 */
	private final List<TTNativeElement> elements;

	/**
	 * Created in init, so it posts to the looper of the thread that called init. Decor-view
	 * activation and listener callbacks run there, not on the updater thread.
	 */
	private Handler handler;

	/**
	 * Iterated by notifyDecorViewChanged on the updater thread. Each listener receives one posted
	 * task per change.
	 */
	private final List<DecorViewChangedListener> decorViewChangedListeners;

	/**
	 * The mRoots field of whichever class holds the root list. It is static and resolved once.
	 */
	private static Field ROOTS_FIELD;

	/**
	 * The time the screen will be refresh in ms
	 */
	private final long sleepIntervalMs;

	/**
	 * Counted down when the first Window whose context is an Activity is registered while
	 * currentActivity is still null. Threads other than the updater wait on it in
	 * getCurrentActivity.
	 */
	private final CountDownLatch initLatch = new CountDownLatch(1);

	/**
	 * The collections start empty and the polling interval is fixed at 100 ms.
	 */
	private TTActivityManager() {
		running = false;
		decorViews = new ArrayList<View>();
		decorViewsCopy = new ArrayList<View>();
		windowsOrPopupWindows = new ArrayList<Object>();
		elements = new ArrayList<TTNativeElement>();
		viewRoots = new HashMap<Object, View>();
		decorViewToRoot = new HashMap<View, Object>();
		decorViewToWindow = new HashMap<View, Object>();
		thisFieldCache = new HashMap<Class, Field>();
		decorViewChangedListeners = new ArrayList<DecorViewChangedListener>();
		this.sleepIntervalMs = 100L;
	}

	private static TTActivityManager INSTANCE;

	/**
	 * Lazily creates the single instance. The second null check inside LOCK stops two racing
	 * callers from each creating one.
	 */
	public static TTActivityManager getInstance() {
		if (INSTANCE == null) {
			synchronized (LOCK) {
				if (INSTANCE == null) {
					INSTANCE = new TTActivityManager();
				}
			}
		}
		return INSTANCE;
	}

	public boolean isRunning() {
		synchronized (LOCK) {
			return running;
		}
	}

	public Activity getMainActivity() {
		return mainActivity;
	}

	/**
	 * Clears only the sub-window caches; the tracked decor views, windows and roots are left
	 * untouched.
	 */
	public void ClearCaches(){
		subWindowViews.clear();
		subWindowToTopView.clear();
		locatorCache.clear();
	}

	/**
	 * Synchronized on the instance. The first call records the handler and main activity,
	 * registers the hit tester as a listener and starts the polling thread. Later calls can only
	 * start the hit-test updater.
	 */
	public synchronized void init(Activity activity, boolean shouldStartUpdater) {
		TTLog.log("TTActivityManager: init");
		if (!running) {

			handler = new Handler();
			mainActivity = activity;

			addDecorViewChangedListener(TTHitTester.getInstance());

			if ( shouldStartUpdater ) {
				TTLog.debug("TTActivityManager: starting updater thread");
				TTHitTester.getInstance().startUpdater();
			}
			else {
				TTLog.debug("TTActivityManager: recording not in progress, not starting hitTest");
			}

			updaterThread = new Thread(new Runnable() {

				public void run() {
					TTLog.log("TTActivityManager: starting...");

					// Created here, on the updater thread, before the first pass, because
					// refreshViews clears it on every pass.
					if ( rootObjects == null ) {
						rootObjects = new HashSet<Object>();
					}

					// A not-ready root skips the sleep, so the pass is retried at once. A failure
					// to read the root list is rethrown as a RuntimeException, which ends the
					// thread and reaches its uncaught-exception handler. Any other exception is
					// logged and polling continues.
					while (running) {
						try {
							refreshViews();
							try {
								Thread.sleep(sleepIntervalMs);
							} catch (InterruptedException e) {
							}
						} catch (TTActivityManagerViewRootNotReady e) {
							TTLog.log("TTActivityManager: viewRoot was not ready, will retry",e);
						} catch (TTActivityManagerUnableToGetRootView e) {
							throw new RuntimeException(e);
						} catch (Exception e) {
							TTLog.log("TTActivityManager: Unable to instanciate TouchTest activity manager",e);
						}
					}
					TTLog.log("TTActivityManager: stopped");
				}
			},"TouchTestActivityManager");
			running = true;
			updaterThread.setUncaughtExceptionHandler(new TTUncaughtExceptionHandler());
			updaterThread.start();
		} else {
			TTLog.log("TTActivityManager: already started");
			if ( shouldStartUpdater ) {
				TTLog.debug("TTActivityManager: starting updater thread");
				TTHitTester.getInstance().startUpdater();
			}
		}
	}

	/**
	 * Chooses the roots from the current activity. If the top decor view is the activity's own and
	 * there is no popup, the activity's decor view is the only root. With a popup, the roots are
	 * the activity's decor view plus the popup's. Otherwise the roots are the activity's decor
	 * view plus the top decor view, such as a dialog's. The synthetic parent uses the context of
	 * the last registered decor view.
	 */
	public TTNativeElement rootElement() {
		TTCurrentActivity currActivity = getCurrentActivity();
		if( currActivity.getDecorView() == currActivity.getActivity().getWindow().getDecorView() 
				&& currActivity.getPopupWindowDecorView() == null ){
			return new TTRootElement(context, new TTNativeElement[] {
					TTNativeElement.elementWithView( currActivity.getActivity().getWindow().getDecorView(), true), 
			});
		}
		
		else if(currActivity.getPopupWindowDecorView() != null){
			return new TTRootElement(context, new TTNativeElement[] {
					TTNativeElement.elementWithView( currActivity.getActivity().getWindow().getDecorView(), true), 
					TTNativeElement.elementWithView( currActivity.getPopupWindowDecorView(), true)
			});
		}
		else{
			return new TTRootElement(context, new TTNativeElement[] {
					TTNativeElement.elementWithView( currActivity.getActivity().getWindow().getDecorView(), true), 
					TTNativeElement.elementWithView( currActivity.getDecorView(), true)
			});
		}
	}
	
	private Context context;

	/**
	 * If the activity is not yet known, the updater thread gets EMPTY_ACTIVITY, the main thread
	 * throws before init, and any other caller waits on initLatch. Every call then rescans the
	 * lists rather than reusing the previous result, and replaces currentActivity when an activity
	 * is found.
	 */
	public TTCurrentActivity getCurrentActivity() {
		if ( Thread.currentThread() == updaterThread && currentActivity == null ) {
			return EMPTY_ACTIVITY;
		}
		else {
			TTCurrentActivity result;
			if ( currentActivity == null ) {
				if ( Looper.myLooper() == Looper.getMainLooper() && ! running ) {
					throw new RuntimeException("getCurrentActivity() should not called from the main thread if it has not been initialized before");
				}
				else {
					try {
						TTLog.log("TTActivityManager: waiting for initialization to be complete...");
						initLatch.await();
					} catch (InterruptedException e) {
						TTLog.log("TTActivityManager: unexpected error " + e,e);
					}
				}
			}

			// Starts from an empty result so the first loop check enters the loop. After
			// MAX_ACTIVITY_ATTEMPTS misses, the method throws.
			result = new TTCurrentActivity();
			for( int i = 0; result.getActivity() == null && i < MAX_ACTIVITY_ATTEMPTS; ++i ){
				try {					
					result = findCurrentActivity();
					if(result.getActivity() == null){
						TTLog.debug("The current activity has not yet loaded.  Putting thread (" + Thread.currentThread().getId() +
								") to sleep for ms.");	
						Thread.sleep(RETRY_DELAY_MS);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
			}
			if( result.getActivity() != null ) {
				currentActivity = result;
				TTLog.log("TTActivityManager: top activity is " + result.getActivity());
				TTLog.log("TTActivityManager: top decorview is " + result.getDecorView());
				if ( result.getPopup() != null ) {
					TTLog.log("TTActivityManager: with a popup in focus " + currentActivity.getPopup());
				}
			} else {
				throw new RuntimeException("TouchTest was unable to locate the current activity.");
			}
			return currentActivity;
		}
	}

	/**
	 * Walks decorViews from the newest entry, considering only views that are shown with a visible
	 * window. Example with the list [popupDecor, activityDecor], both shown: popupDecor is not
	 * taken as the decor view because of its class name, but it does set the popup fields.
	 * activityDecor then becomes the decor view, supplies the activity and stops the loop.
	 */
	private TTCurrentActivity findCurrentActivity(){
		TTCurrentActivity result = new TTCurrentActivity();
		// search decorView that is visible
		int i=0;
		synchronized ( decorViews ) {
			for ( View decorView : decorViews ) {
				if ( decorView.isShown() && decorView.getWindowVisibility() == View.VISIBLE) {
					if ( result.getDecorView() == null ) {
						if( !decorView.getClass().getName().contains("PopupWindow") ){
							result.setDecorView( decorView );
						}
						// i is the matching index in windowsOrPopupWindows. It advances for hidden
						// views too, so the pairing stays aligned.
						Object windowOrPopupWindow = windowsOrPopupWindows.get(i);
						if ( windowOrPopupWindow instanceof PopupWindow ) {
							result.setPopupWindow( (PopupWindow) windowOrPopupWindow );
							result.setPopupWindowDecorView( decorView );
						}
					}
					// Popup decor views never supply the activity, even when their window context
					// is one.
					if ( getWindowContext(decorView) instanceof Activity && !decorView.getClass().getName().contains("PopupWindow")) {
						result.setActivity( (Activity) getWindowContext(decorView));
						break;
					}
				}
				i++;
			}
		}
		return result;
	}

	/**
	 * One polling pass. It reads the current roots, registers any that are new or carry a new
	 * view, unregisters decor views whose root is gone, and on any change notifies view-change
	 * listeners.
	 */
	private void refreshViews() throws ClassNotFoundException, SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException, TTActivityManagerViewRootNotReady, TTActivityManagerUnableToGetRootView {
		if ( Thread.currentThread() != updaterThread ) {
			throw new IllegalAccessError("Only m_threadOnwer can run this method");
		}
		long processingTime = System.currentTimeMillis();
		boolean viewsChanged = false;
		Object[] arrayViewRoots = getRootObjects(mainActivity);

		// A null mRoots means there is nothing to register in this pass.
		if( arrayViewRoots == null ){
			return;
		}

		//Before starting to clear and refresh view roots check that we are looking at the sub window
		//views.  If not then assume they have been destroyed
		if( subWindowViews != null ){
			windowRetrievedFromSystem = getCurrentSubWindowViewVisible() != null;
		}
		
		// clear the root objects
		rootObjects.clear();

		// The flag is ORed, so a single new or replaced root marks the pass as changed. A root
		// whose view is not yet attached throws here, and the rest of the pass is skipped.
		for ( int i = 0; i < arrayViewRoots.length; ++i ) {
			// add new root object
			rootObjects.add( arrayViewRoots[i] );
			// register the view attached to the root
			viewsChanged |= registerRootObject( arrayViewRoots[i] );
		}

		// logic to unregister views when (and if) a view gone
		synchronized ( decorViews ) {
			decorViewsCopy.clear();
			decorViewsCopy.addAll( decorViews );
			// Only decor views registered with a root are candidates. Each one whose root was not
			// reported in this pass is removed from both lists and from every map.
			for ( View decorView : decorViewsCopy ) {
				Object root = decorViewToRoot.get(decorView);
				if ( root != null && ! rootObjects.contains(root) ) {
					decorViews.remove(decorView);
					if ( root != null ) {
						Object windowOrPopupWindow = decorViewToWindow.remove(decorView);
						if(windowOrPopupWindow != null){
							windowsOrPopupWindows.remove( windowOrPopupWindow );
						}
						decorViewToRoot.remove(decorView);
						viewRoots.remove(root);
					}
					TTLog.log("TTActivityManager: gone " + root );
					viewsChanged = true;
				}
			}
		}

		if (viewsChanged) {
			TTLog.log("TTActivityManager: View change has been detected...");
			TTViewChange.getInstance().notifyListenersViewChanged();
			windowManagerRoots = arrayViewRoots;
			// Example: the window manager reports 2 roots but viewRoots has 3 keys. The key
			// missing from rootObjects is dropped, leaving 2.
			if( windowManagerRoots.length != viewRoots.size() ){
				//The number of view roots does not match what we expected,
				//drop the view roots the window manager no longer reports
				TTLog.log("TTActivityManager: clean m_rootViews");
				List<Object> viewRootsToRemove = new ArrayList<Object>( viewRoots.keySet() );
				for( Object root : viewRootsToRemove ){
					if (!rootObjects.contains(root) ) {
						viewRoots.remove( root );
					}
				}
			}
			// In debug mode this also refreshes currentActivity from this thread. If an activity
			// was known before, that call can sleep up to about a second here.
			if ( TTLog.s_debug ) {
				logState();
				getCurrentActivity();
			}
		}
		processingTime = System.currentTimeMillis() - processingTime;
		// Only passes taking longer than 10 ms are logged.
		if (processingTime > 10) {
			TTLog.log("TTActivityManager: processed in " + processingTime);
		}
	}

	/**
	 * Returns true only when the decor view was added to the lists. A root already mapped to the
	 * same view does nothing. A replaced view first has its predecessor unregistered.
	 */
	private boolean registerRootObject(Object root) throws ClassNotFoundException, SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException, TTActivityManagerViewRootNotReady {
		boolean wasSomethingRegistered = false;
		if ( root == null ) return false;
		final View decorView = getViewFromRoot(root);
		View viewForRoot = viewRoots.get(root);
		if ( decorView == null ) {
			// the view root has no view attached yet
			throw new TTActivityManagerViewRootNotReady();
		}
		else if ( viewForRoot == null || viewForRoot != decorView ) {
			if ( viewForRoot != null ) {
				unregisterView(viewForRoot);
			}

			// Recorded before the owner lookup, so a view whose owner cannot be read counts as
			// seen and is not retried on every pass.
			viewRoots.put(root,decorView);
			decorViewToRoot.put(decorView,root);
			try {
				Object owner = getOwnerObject(decorView);
				if(decorView.getClass().getName().contains("PopupWindow")){
					PopupWindow popupWindow = (PopupWindow) owner;
					// sanity check
					if ( !(popupWindow instanceof TTTouchLocatorPopover) && !windowsOrPopupWindows.contains(popupWindow) ) {
						synchronized( decorViews ){
							popupWindow.setTouchInterceptor(new TTWindowCallback(popupWindow));
							TTLog.log("TTActivityManager: Found PopupWindow " + popupWindow + " on " + decorView + " context=" + decorView.getContext() );
							// Popups go to the front as the newest window. Touch-locator popovers
							// and popups already listed are skipped.
							windowsOrPopupWindows.add(0, popupWindow );
							decorViews.add(0,decorView);
							decorViewToWindow.put(decorView, popupWindow );
							wasSomethingRegistered = true;
							context = decorView.getContext();
						}
					}
				}
				else{
					if (owner instanceof Window) {
						Window window = (Window) owner;
						// Windows without a callback are not registered. Already-wrapped callbacks
						// (a dialog shown again) are not wrapped a second time.
						if ( window.getCallback() != null && ! windowsOrPopupWindows.contains(window) ) {
							synchronized( decorViews ){
								// After this check a window shown again keeps its existing wrapper
								// instead of gaining a second one.
								if ( ! (window.getCallback() instanceof TTWindowCallback) ) {
									window.setCallback(wrapCallback(window,window.getCallback()));
								}
								TTLog.log("TTActivityManager: Found Window " + window + " on " + decorView + " callback=" + window.getCallback() + " context=" + decorView.getContext() );

								// if you have a dialog active, you can have two roots
								// but the order of the list need to have the
								// higher decor view first
								// as the iteration is done starting with 0.
								// for a dialog it is OK to have the decorview in 1
								boolean isFirstRootDialog = decorViews.size() > 0 && !(getWindowContext(decorViews.get(0)) instanceof Activity);

								int index;
								// Example: decorViews holds [dialogDecor], whose window context is
								// not an Activity. The activity's window is found next and is
								// inserted at index 1, giving [dialogDecor, activityDecor], so the
								// dialog stays on top.
								if ( isFirstRootDialog  && window.getContext() instanceof Activity ) {
									TTLog.log("TTActivityManager: Reordring the hierachy as dialog has been discovered before the activity");
									index = 1;
								}
								else {
									index = 0;
								}

								windowsOrPopupWindows.add(index, window );
								decorViews.add(index,decorView);
								decorViewToWindow.put(decorView, window );
								wasSomethingRegistered = true;
								context = decorView.getContext();

								// Only the first Activity window seen while currentActivity is
								// null releases waiting callers; further countDown calls on the
								// released latch change nothing.
								if ( currentActivity == null && window.getContext() instanceof Activity ) {
									TTLog.log("TTActivityManager: initialization complete");
									initLatch.countDown();
								}
							}
						}
					}
				}

				// Posted for every new or replaced decor view, even one not added to the lists.
				// The view is laid out again only when activation reports true.
				handler.post(new Runnable() {
					public void run() {
						if (TTLookupProvider.getSharedProvider().activateOnDecorView(decorView) ) {
							decorView.requestLayout();
						}
					}
				});
				// Listeners hear about the view only when it was added to the lists.
				if ( wasSomethingRegistered ) {
					notifyDecorViewChanged(decorView);
				}
			}
			catch (NoSuchFieldException e) {
				//nothing to do there is no outer class attached to that class
			} 
			catch (Exception e) {
				TTLog.log("TTActivityManager: error on " + decorView, e);
			}
		}
		return wasSomethingRegistered;
	}

	/**
	 * Runs on the updater thread from refreshViews in debug mode.
	 */
	private void logState() {
		TTLog.log("TTActivityManager: WindowManager.rootViews");
		for ( int i = 0; i < windowManagerRoots.length; ++i ) {
			TTLog.log("TTActivityManager:    - " + windowManagerRoots[i]);
		}
		TTLog.log("TTActivityManager: m_viewRoots");
		for ( Object root : viewRoots.keySet()) {
			TTLog.log("TTActivityManager:    - " + root );
		}
		TTLog.log("TTActivityManager: m_decorsViewToWindowsOrPopupWindows");
		for (View v : decorViews) {
			TTLog.log("TTActivityManager:    - " + decorViewToWindow.get(v) + " attached to " + v + " (" + v.getContext() + ")" );
		}

		TTLog.log("TTActivityManager: m_windowsOrPopupWindows");
		for ( Object o : windowsOrPopupWindows ) {
			TTLog.log("TTActivityManager:    - " + o );
		}
		TTLog.log("TTActivityManager: m_decorsView");
		for ( Object o : decorViews ) {
			TTLog.log("TTActivityManager:    - " + o );
		}
		// The identity check tells apart "no activity known yet" from a real result.
		if ( getCurrentActivity() != EMPTY_ACTIVITY ) {
			TTLog.log("TTActivityManager: rootElement is " + TTNativeElement.rootElement() );
			for ( TTNativeElement e : elements ) {
				try {
					TTLog.log("TTActivityManager:    - " + e.getViewHierarchy());
				}
				catch (Exception x) {
					TTLog.log("TTActivityManager:    - " + e.getView() + " : exception on view hierarcy " + x );
				}
			}
		}
		else {
			TTLog.log("TTActivityManager: rootElement is still under lookup..." );
		}
	}

	/**
	 * On API level 12 and above, and on 11, the wrapper class is loaded by name and built with its
	 * (Window, Window.Callback) constructor. Below 11 the base class is used directly. Both
	 * reflective branches share the cached constructor.
	 */
	private TTWindowCallback wrapCallback(Window window, Window.Callback existingCallback) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException{
		TTWindowCallback result;
		int apiLevel = TTDevice.getAPILevel();
		if(apiLevel >= Build.VERSION_CODES.HONEYCOMB_MR1){
			if(wrapperConstructor == null){
				wrapperConstructor = Class.forName("com.dalnonex.android.proxy.TTWindowCallback12").asSubclass(TTWindowCallback.class).getConstructor(new Class[]{Window.class, Window.Callback.class});
			}
			result =  wrapperConstructor.newInstance(window,existingCallback);
		}
		else if(apiLevel == Build.VERSION_CODES.HONEYCOMB){
			if(wrapperConstructor == null){
				wrapperConstructor = Class.forName("com.dalnonex.android.proxy.TTWindowCallback11").asSubclass(TTWindowCallback.class).getConstructor(new Class[]{Window.class, Window.Callback.class});
			}
			result =  wrapperConstructor.newInstance(window,existingCallback);
		}
		else{
			result = new TTWindowCallback( window, existingCallback );

		}
		return result;
	}

	/**
	 * Removes the view and its owner together under the monitor, so the two lists stay
	 * index-aligned.
	 */
	private void unregisterView(View view) {
		synchronized ( decorViews ) {
			Object window = decorViewToWindow.remove(view);
			if ( window != null ) {
				TTLog.log("TTActivityManager: unregister " + window + " and " + view);
				windowsOrPopupWindows.remove(window);
			}
			else {
				TTLog.log("TTActivityManager: unregister " + view);
			}
			decorViews.remove(view);
		}
	}

	/**
	 * The field is looked up on the view's own class only and cached per class. A class without it
	 * throws NoSuchFieldException, which registerRootObject treats as "nothing to register".
	 */
	private Object getOwnerObject(View view) throws NoSuchFieldException, IllegalAccessException {
		Field field = thisFieldCache.get(view.getClass());
		if ( field == null ) {
			// getDeclaredField looks only at the view's own class, and the result is cached per
			// class. The DecorView of newer Android is no inner class: its window is mWindow. A
			// class without the field throws NoSuchFieldException to the caller.
			field = view.getClass().getDeclaredField(view.getClass().getName().equals("com.android.internal.policy.DecorView") ? "mWindow" : "this$0");
			field.setAccessible(true);
			thisFieldCache.put(view.getClass(),field);
		}
		return field.get(view);
	}

	/**
	 * The context of the decor view's window: on newer Android the DecorView's own context is a
	 * DecorContext, not the Activity.
	 */
	private Context getWindowContext(View decorView) {
		// Popups and unregistered views fall back to the view's own context.
		Object window = decorViewToWindow.get(decorView);
		return window instanceof Window ? ((Window) window).getContext() : decorView.getContext();
	}

	/**
	 * Uses ViewRoot when that class exists and ViewRootImpl otherwise. It returns null while the
	 * root has no view, which registerRootObject turns into a not-ready exception.
	 */
	private View getViewFromRoot(Object root) throws ClassNotFoundException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		if (viewRootViewField == null) {

			Class<?> vri;
			try{
				vri = Class.forName("android.view.ViewRoot");
			} catch(Exception e) {
				//Fall back to ViewRootImpl when ViewRoot is not available
				vri = Class.forName("android.view.ViewRootImpl");
			}
			
			viewRootViewField = vri.getDeclaredField("mView");
			viewRootViewField.setAccessible(true);
		}

		return (View) viewRootViewField.get(root);
	}

	/**
	 * On the first call, the global window manager comes from the static getDefault method if it
	 * exists. Otherwise it comes from the mGlobal field of the activity's window manager, in which
	 * case mRoots is read from the global object's class. A list is copied into a new array; an
	 * array is used as is; another type throws; null returns null.
	 */
	private static Object[] getRootObjects(Activity mainActivity) throws ClassNotFoundException, SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException, TTActivityManagerUnableToGetRootView {
		if (ROOTS_FIELD == null) {
			Class<?> wmg = Class.forName("android.view.WindowManagerImpl");
			try{
				//To use the global window manager we will have to invoke
				//the default static method of the WindowManagerImpl class.
				Method m = wmg.getDeclaredMethod("getDefault");
				m.setAccessible(true);
				GLOBAL_WINDOW_MANAGER = m.invoke(null);
			} catch(Exception ex) {
				//Failed to get the global window manager via ...getDefault so try to get the static global
				//window manager from the activity's window manager
				Field globalWindowManager = wmg.getDeclaredField("mGlobal");
				globalWindowManager.setAccessible(true);
				GLOBAL_WINDOW_MANAGER = globalWindowManager.get( mainActivity.getWindowManager() );
				wmg = GLOBAL_WINDOW_MANAGER.getClass();
			}
			ROOTS_FIELD = wmg.getDeclaredField("mRoots");
			ROOTS_FIELD.setAccessible(true);
		}

		Object roots = ROOTS_FIELD.get(GLOBAL_WINDOW_MANAGER);

		Object[] arrayViewRoots;
		if ( roots instanceof List<?> ) {
			List<?> listViewRoots = (List<?>) roots;
			arrayViewRoots = listViewRoots.toArray(new Object[listViewRoots.size()]);
		}
		else if ( roots instanceof Object[] ) {
			arrayViewRoots = (Object[]) roots;
		}
		else if ( roots != null ) {
			throw new TTActivityManagerUnableToGetRootView(roots.getClass().getName() + " not expected");
		}
		else {
			arrayViewRoots = null;
		}
		return arrayViewRoots;
	}

	public void addDecorViewChangedListener( DecorViewChangedListener decorViewChangedListener ) {
		decorViewChangedListeners.add(decorViewChangedListener);
	}

	public void removeDecorViewChangedListener( DecorViewChangedListener decorViewChangedListener ) {
		decorViewChangedListeners.remove(decorViewChangedListener);
	}

	/**
	 * Each listener gets its own task on the handler, so the listeners run on the handler's
	 * thread.
	 */
	private void notifyDecorViewChanged( final View decorView ) {
		TTLog.debug("TTActivityManager: notifyDecorViewChanged to " + decorView);
		for ( final DecorViewChangedListener listener : decorViewChangedListeners ) {
			handler.post(new Runnable() {	
				public void run() {
					listener.decorViewChanged(decorView);			
				}
			});
		}
	}

	/**
	 * Rethrown by the polling loop, which ends the updater thread.
	 */
	static class TTActivityManagerUnableToGetRootView extends Exception {
		private static final long serialVersionUID = 1L;
		public TTActivityManagerUnableToGetRootView(String message) {
			super(message);
		}
	}

	/**
	 * Caught by the polling loop, which retries the pass at once without sleeping.
	 */
	static class TTActivityManagerViewRootNotReady extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Walks the tree under topView once, unless the view is already watched or force is set. For
	 * each Button, every tap locator is cached under locator plus the key of topView, and the
	 * button is mapped to topView. It returns true when the walk ran.
	 */
	public boolean addSpecialButtonsToWatch(final View topView, boolean force) {
		if( !subWindowViews.contains(topView) || force){
			subWindowViews.add( topView );
			RecursiveViewIterator.ViewProcessor processor = new RecursiveViewIterator.ViewProcessor(){

				@Override
				public boolean process(View view) {
					boolean processingComplete = false;
					if(view != null){						
						if(view instanceof Button) {
							List<String> foundLocators = TTRecorder.getAllLocator(get_topView(), view, true, TTAppAction.TAP.toString(), false).getLocatorStrings();
							String foundDecorViewKey = TTActivityManager.getUniqueViewKey(get_topView());
							for(String locator : foundLocators){
								locatorCache.put(locator + foundDecorViewKey, new WeakReference<View>(view));
								TTLog.log("TTActiviytManager.addSpecialButtonsToWatch: Used key for \"Locator And Top View To View\" cache " + locator + foundDecorViewKey);
							}
							subWindowToTopView.put(view, get_topView());
							
							TTLog.log("TTActiviytManager.addSpecialButtonsToWatch: Used key for \"View To Top View\" cache " + view);							
						}
					}else{
						processingComplete = true;
					}
					return processingComplete;
				}				
			};
			RecursiveViewIterator itr = new RecursiveViewIterator(topView, processor);
			// Must run before the loop below, because process reads get_topView() for every
			// Button.
			processor.set_topView(topView);
			
			while(itr.hasNext()){
				itr.next();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the first watched view, in insertion order, whose own visibility flag is VISIBLE;
	 * parents and attachment are not checked. It returns null when none qualifies.
	 */
	public View getCurrentSubWindowViewVisible(){
		View view = null;
		for( View subWindowView : subWindowViews){
			if( subWindowView.getVisibility() == View.VISIBLE ){
				view = subWindowView;
				break;
			}
		}
		return view;
	}
	
	/**
	 * True if one of the watched sub window views was visible
	 * at the last refresh of the view roots.
	 */
	public boolean isWindowRetrievedFromSystem(){
		return windowRetrievedFromSystem;
	}

	/**
	 * A lookup finds entries made by addSpecialButtonsToWatch only when its key is built the same
	 * way, as locator plus getUniqueViewKey(topView).
	 */
	public void addSubWindowViewMapLocatorAndTopViewToView(String locatorAndKey , View view){
		locatorCache.put(locatorAndKey, new WeakReference<View>(view));
	}

	/**
	 * Returns null both for an unknown key and for a view that has been collected.
	 */
	public View getSubWindowViewMapLocatorAndTopViewToView(String locatorAndKey){
		View view = null;
		WeakReference<View> found = locatorCache.get(locatorAndKey);
		view = (found != null ) ? found.get() : null;  	
		return view;
	}
	
	public void addSubWindowViewMapViewToTopViewCache(View topView, View subWindowView){
		subWindowToTopView.put(subWindowView, topView);
	}
	
	public View getSubWindowViewMapViewToTopView( View subWindowView ){
		return subWindowToTopView.get(subWindowView);
	}
	
	/**
	 * Builds a key for a view from its toString(): the class name
	 * followed by "{" and the first 8 characters after the first "{" or "@".
	 */
	public static String getUniqueViewKey(View view){
		String[] stringParts = view.toString().split("\\{|@");
		return stringParts[0] + "{" + stringParts[1].subSequence(0, 8) ;
	}
	
}
