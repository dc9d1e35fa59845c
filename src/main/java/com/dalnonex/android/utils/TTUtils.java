package com.dalnonex.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dalnonex.json.JsonArray;
import com.dalnonex.json.JsonException;
import com.dalnonex.json.JsonObject;
import com.dalnonex.android.touchtest.TTAbstractScreenShot;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTClassHelper;
import com.dalnonex.android.touchtest.TTLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TTUtils {
	/**
	 * Null until a Titanium alpha read has been tried; false after a failed read, which skips the
	 * Titanium check on later calls.
	 */
	private static Boolean alphaCompatSupported = null;
	
	/**
	 * Dot product over the product of lengths, giving an angle in [0, π]; e.g. (1,0) and (0,1)
	 * give acos(0) = π/2. A zero-length vector gives NaN.
	 */
	public static double getAngleRadian(PointF v1, PointF v2) {
		float x1 = v1.x;
		float y1 = v1.y;
		float x2 = v2.x;
		float y2 = v2.y;
		return Math.acos((x1 * x2 + y1 * y2) / (Math.sqrt(x1 * x1 + y1 * y1) * Math.sqrt(x2 * x2 + y2 * y2)));
	}
	
	public static double getAngleDegrees(PointF v1, PointF v2) {
		// E.g. π/2 radians becomes 90 degrees.
		return getAngleRadian(v1, v2) * 180 / Math.PI;
	}
	
	public static float getAlpha(View view) throws Exception {
        float result = 1f;
        if (alphaCompatSupported == null || alphaCompatSupported) {
	        //check if it's a Titanium View
	        Class<?> candidateTiCompositeLayoutClass = TTClassHelper.getViewClassOrNull("org.appcelerator.titanium.view.TiCompositeLayout");
	        if (candidateTiCompositeLayoutClass != null && candidateTiCompositeLayoutClass.isAssignableFrom(view.getClass())) {
		        try{
		        	// the field is read reflectively from the TiCompositeLayout class
		            result = (Float) getFieldValue(candidateTiCompositeLayoutClass, view, "alpha");
		            TTLog.log("org.appcelerator.titanium.view.TiCompositeLayout alphaCompat is " + result);
		            alphaCompatSupported = true;
		            // A zero Titanium alpha is returned at once; any other value is replaced
		            // below.
		            if (result == 0) return 0;
		        } catch (Exception e) {
		    		// alpha field is not accessible
		        	alphaCompatSupported = false;
					if (TTLog.s_debug)
						TTLog.log("Unable to access "+ "alpha" + " on " + "org.appcelerator.titanium.view.TiCompositeLayout", e);
					else
						TTLog.log("Unable to access "+ "alpha" + " on "  + "org.appcelerator.titanium.view.TiCompositeLayout");
		        }
	        }
		}
		// check if it's an Android 3+ View
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            result = (Float) invokeMethod(view,"getAlpha");
        } else {
            // Below API 11 the view counts as fully opaque, whatever the Titanium alpha was.
            result = 1f;
        }
        return result;
	}
    
	/**
	 * Undetermined (null) stays null; every other value, including -2 for transparent, becomes its
	 * decimal string.
	 */
	public static String getBackgroundColor(View view) throws Exception {
		Integer androidBackgroundColor = getAndroidBackgroundColor(view);
		return androidBackgroundColor == null ? null : Integer.toString(androidBackgroundColor);
	}

    /**
     * Cached by field name alone: the Field resolved from the first class passed is reused for
     * every later call with that name.
     */
    private static Map<String, Field> fieldCache = new HashMap<String, Field>();
    
    private static Object getFieldValue(Class<?> clazz, Object object, String fieldName) throws Exception {
        Field field = fieldCache.get(fieldName);
        if (field == null) {
            field = clazz.getDeclaredField(fieldName);
            // Needed to read a field that is not public.
            field.setAccessible(true);
            fieldCache.put(fieldName, field);
        }
        return field.get(object);
    }
    
    /**
     * Cached by class and method name.
     */
    private static Map<String, Method> methodCache = new HashMap<String, Method>();

    private static Object invokeMethod(Object object, String methodName, Object... varargs) throws Exception {
        String key = object.getClass().getName() + "." + methodName;
        Method method = methodCache.get(key);
        if (method == null) {
            // Parameter types come from the arguments' runtime classes, so a method taking
            // primitive parameters is not found; calls in this class pass no arguments.
            Class<?>[] parameterTypes = new Class<?>[varargs.length];
            for (int i = 0; i < varargs.length; i++) {
                parameterTypes[i] = varargs[i].getClass();
            }
            method = object.getClass().getMethod(methodName, parameterTypes);
            methodCache.put(key, method);
        }
        return method.invoke(object, varargs);
    }
	
    /** 
	 * Returns the background color for the view as int, -2 if it is 
	 * considered transparent, or null if the color cannot be determined 
	 * (bitmap, unknown drawable, etc). 
	 *  
	 * @param view view element 
	 * @return background color as an int 
	 * @throws Exception 
	 */ 
	public static Integer getAndroidBackgroundColor(View view) throws Exception { 
         Integer result = null;
 		Drawable background = view.getBackground(); 


 		// Alpha is checked first, so a fully transparent view reports -2 whatever its background.
 		if (getAlpha(view) == 0) {
            TTLog.debug("TTUtils: Alpha is transparent " + view + ", we assume it transparent");
            result = -2;
        } else if (background == null) { 
            TTLog.debug("TTUtils: No background for element " + view + ", we assume it transparent");
            result = -2;
		} else {
			// The drawable for the view's current state, e.g. of a state list.
			Drawable current = background.getCurrent();
			if (current == null) { 
				TTLog.debug("TTUtils: No current background for element " + view + ", we assume it transparent");
				result = -2;
			}
			else if (current instanceof ColorDrawable) {
				// Below API 11 the color is not read and the result stays null.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					result = (Integer) invokeMethod(current, "getColor");
					// A color value of 0 is treated as transparent and reported as -2.
					if (result == 0) {
						TTLog.debug("TTUtils: Current background ColorDrawable for element " + view + " is transparent");
						result = -2;
					} else {
						TTLog.debug("TTUtils: Current background ColorDrawable for element " + view + " is " + result);
					}
				} else {
					TTLog.debug("TTUtils: Current background is unknown for element " + view + ", (" + current + "), we assume it is opaque");
				}
			}
			else if (current instanceof GradientDrawable) {
				// for gradients, there may be multiple colors, so we take the pixel in the middle  
				// of the view 
         	    Bitmap bm = TTAbstractScreenShot.getBitmapFromView(view);
				// Sampled at the middle of a bitmap of the view; e.g. a 200x100 bitmap is read at
				// (100, 50).
				result = bm.getPixel(bm.getWidth()/2, bm.getHeight()/2);
                TTLog.debug("TTUtils: Current background is a gradient for element " + view + ", (" + current + "), we get rgb value of view's center point, which is: " + result);
			}
			else if (current instanceof BitmapDrawable) {
				// Bitmaps and other drawables leave the result at null.
				TTLog.debug("TTUtils: Current background is a bitmap for element " + view + ", (" + current + "), we assume it is opaque");
			}
			else {
				TTLog.debug("TTUtils: Cannot determine the current background color for element " + view + ", returning null (background is " + current + "), we assume it is opaque");
			}
		}
		return result;
	}
    
    /**
     * A null view gives null. E.g. location (10, 20) and size 100x50 give Rect(10, 20, 110, 70) in
     * window coordinates.
     */
    public static Rect getBounds(View view) {
    	 Rect rect = null;
    	 if (view != null) { 
    	   int location[] = new int[2]; 
    	   view.getLocationInWindow(location); 
    	   int viewX = location[0]; 
    	   int viewY = location[1]; 
    	   int viewWidth = view.getWidth(); 
    	   int viewHeight = view.getHeight(); 
    	   rect = new Rect(viewX, viewY, viewX+viewWidth, viewY+viewHeight); 
    	 } 
    	 return rect; 
    	}
     
     /** 
     * Gets the view's location in its window and adjusts it by the given 
     * offsets: they are subtracted if the view's local visible rect starts 
     * at negative coordinates, otherwise they are added. 
     *  
     * @param view view on which to apply the adjustment 
     * @param xy receives the x and y coordinates 
     * @param mainWindowOffsetForX x offset 
     * @param mainWindowOffsetForY y offset 
     * @return true if the offsets were subtracted 
     */ 
    public static boolean adjustGetLocationInWindowIfNecessary(View view, int[] xy, int mainWindowOffsetForX, int mainWindowOffsetForY) {
		boolean result = false; 
		view.getLocationInWindow(xy);

		Rect rect = new Rect(); 
		view.getLocalVisibleRect(rect); 
 
		// negative local coordinates: subtract the offsets 
		if (rect.left < 0 && rect.top < 0) { 
			// Both edges must be negative to subtract; e.g. location (50, 80) with offsets (0, 25)
			// becomes (50, 55) here, else (50, 105).
			xy[0] -= mainWindowOffsetForX;
			xy[1] -= mainWindowOffsetForY;
			result = true; 
		} 
		else {
			xy[0] += mainWindowOffsetForX;
			xy[1] += mainWindowOffsetForY;
		}
    	return result;
    }
    
    /**
     * A parse failure propagates; keys already in the map are overwritten.
     */
    public static void addJSONObjectToMapValueString(String data, Map<String, String> map) throws JsonException {
		JsonObject jsonObject = new JsonObject(data);
		Iterator<String> it = jsonObject.keys();
		while (it.hasNext()) {
			String key = it.next();
			try {
				map.put(key, jsonObject.getString(key));
			} catch (JsonException e) {
				// values that cannot be read as strings are skipped
			}
		}
	}

	/**
	 * Converts a JSON object into a map; nested objects become maps and nested arrays become collections.
	 */
	public static Map<String, Object> getMapFromJSONObject(JsonObject jsonObject) {
		Map<String, Object> result = new HashMap<String, Object>();
		addJSONObjectToMapObject(jsonObject, result);
		return result;
	}

	/**
	 * Adds the entries of a JSON object to the map; nested objects become maps and nested arrays become collections.
	 */
	public static void addJSONObjectToMapObject(JsonObject jsonObject, Map<String, Object> map) {
		Iterator<String> it = jsonObject.keys();
		while (it.hasNext()) {
			String key = it.next();
			try {
				// A value that cannot be read is logged and its key skipped; other keys still
				// convert.
				Object jsonObjectValue = jsonObject.get(key);
				if (jsonObjectValue instanceof JsonObject) {
					Map<String, Object> childMap = new HashMap<String, Object>();
					addJSONObjectToMapObject((JsonObject) jsonObjectValue, childMap);
					map.put(key, childMap);
				} else if (jsonObjectValue instanceof JsonArray) {
					Collection<Object> childCollection = new ArrayList<Object>();
					addJSONArrayToCollectionObject((JsonArray) jsonObjectValue, childCollection);
					map.put(key, childCollection);
				} else {
					map.put(key, jsonObjectValue);
				}
			} catch (JsonException e) {
				TTLog.log("Error adding JSONObject to Map object, error message:" + e.getMessage());
			}
		}
	}
	
	
	/**
	 * Converts a JSON array into a collection; nested objects become maps and nested arrays become collections.
	 */
	public static Collection<Object> getCollectionObjectFromJSONArray(JsonArray jsonArray) {
		Collection<Object> result = new ArrayList<Object>();
		addJSONArrayToCollectionObject(jsonArray, result);
		return result;
	}
	
	/**
	 * Adds the elements of a JSON array to the collection; nested objects become maps and nested arrays become collections.
	 */
	public static void addJSONArrayToCollectionObject(JsonArray jsonArray, Collection<Object> collection) {
		for (int i=0; i < jsonArray.length(); i++) {
			// A failed read adds null, so the collection keeps the array's length and order.
			Object value = null;
			try {
				value = jsonArray.get(i);
			} catch (JsonException e) {
				TTLog.log("Error adding JSONArray to Collection object, error message:" + e.getMessage());
			}
			if (value instanceof JsonObject) {
				Map<String, Object> childMap = new HashMap<String, Object>();
				addJSONObjectToMapObject((JsonObject) value, childMap);
				collection.add(childMap);
			} else if (value instanceof JsonArray) {
				Collection<Object> childCollection = new ArrayList<Object>();
				addJSONArrayToCollectionObject((JsonArray) value, childCollection);
				collection.add(childCollection);
			} else {
				collection.add(value);
			}
		}
	}
	
	public static void dismissKeyboard(View view, int flags) {
		// Uses the current activity's input method service; the view supplies the window token
		// whose keyboard is hidden.
		InputMethodManager imm = (InputMethodManager) TTActivityManager.getInstance().getCurrentActivity().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), flags);
	}
}
