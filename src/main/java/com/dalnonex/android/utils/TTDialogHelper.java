package com.dalnonex.android.utils;

import android.app.Dialog;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TTDialogHelper {

    /**
     * Weak references keep these lists from holding dialogs and views alive; entries whose
     * referent was collected stay until removed.
     */
    public static List<WeakReference<Dialog>> s_alertElements = new ArrayList<WeakReference<Dialog>>();
    public static List<WeakReference<View>> s_dialogViewElements = new ArrayList<WeakReference<View>>();
    
    public static final Object s_alertElementLock = new Object();
    public static final Object s_dialogViewElementLock = new Object();

    /**
     * Holds dialogs strongly by ID and is not guarded by either lock.
     */
    public static final Map<Integer, Dialog> m_managedDialogs = new HashMap<Integer, Dialog>();
    
    /**
     * Adds an alert to the alerts list
     *
     * @param dialog alert
     */
    public static void addAlertElement(Dialog dialog) {
        synchronized (s_alertElementLock) {
            s_alertElements.add(new WeakReference<Dialog>(dialog));
        }
    }
    
    /**
     * Adds a managed dialog (registered by ID) to the alert list
     *
     * @param dialogId managed dialog ID
     */
    public static void addAlertElement(Integer dialogId) {
        synchronized (s_alertElementLock) {
            // An ID with no managed dialog adds a reference to null.
            s_alertElements.add(new WeakReference<Dialog>(m_managedDialogs.get(dialogId)));
        }
    }
    
    /**
	 * @param dialogId the dialog id
	 * @param dialog the dialog instance
	 */
	public static void addManagedDialog(Integer dialogId, Dialog dialog){
		m_managedDialogs.put(dialogId, dialog);
	}

    /**
     * Removes an alert from the alerts list
     *
     * @param alertDialog alert
     */
    public static void removeAlertElement(Dialog alertDialog) {
        synchronized (s_alertElementLock) {
            // Matches by identity and removes in a second pass, since removing while iterating the
            // list would throw ConcurrentModificationException. Passing null removes every
            // collected entry.
            ArrayList<WeakReference<Dialog>> toRemove = new ArrayList<WeakReference<Dialog>>();
            for (WeakReference<Dialog> wr : s_alertElements){
                if (wr.get() == alertDialog) {
                    toRemove.add(wr);
                }
            }
            for (WeakReference<Dialog> wr : toRemove){
    			s_alertElements.remove(wr);
            }
        }
    }
    
    /**
     * Adds a dialog view element to the dialog view elements list
     *
     * @param v dialog view element
     */
    public static void addDialogViewElement(View v) {
        synchronized (s_dialogViewElementLock) {
            s_dialogViewElements.add(new WeakReference<View>(v));
        }
    }

    /**
     * Removes a dialog view element from the dialog view elements list
     *
     * @param e dialog view element
     */
    public static void removeDialogViewElement(View e) {
        synchronized (s_dialogViewElementLock) {
            // Same identity match and two-pass removal as for alerts.
            ArrayList<WeakReference<View>> toRemove = new ArrayList<WeakReference<View>>();
            for (WeakReference<View> wr : s_dialogViewElements){
                if (wr.get() == e) {
                    toRemove.add(wr);
                }
            }
            for (WeakReference<View> wr : toRemove){
            	s_dialogViewElements.remove(wr);
            }
        }
    }
}
