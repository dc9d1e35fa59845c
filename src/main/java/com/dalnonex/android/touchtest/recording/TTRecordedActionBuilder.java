/*
 * Assembles a TTRecordedAction through chained setters, each storing one named entry in the
 * action's map and returning the same builder. Most string and map setters skip null, so an unset
 * field leaves no key at all; the primitive setters, setOffset(String) and setOrientation always
 * store their value. build() adds the web source when needed, turns the map into the action's
 * string value through JsonTree, and returns the action the builder has held since it was
 * constructed.
 */
package com.dalnonex.android.touchtest.recording;

import com.dalnonex.json.JsonTree;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.locator.Locator;

import java.util.Map;

public class TTRecordedActionBuilder
{
	/**
	 * One action per builder: build returns this same object, so setters called after build change
	 * its map but not its string value until build runs again.
	 */
	private TTRecordedAction recordedAction;

	public TTRecordedActionBuilder()
	{
		this.recordedAction = new TTRecordedAction();
	}

	public TTRecordedActionBuilder setAction(String action)
	{
		// The field backs isWaitAction, while the map entry is what ends up in the serialized
		// string.
		this.recordedAction.setAction(action);
		this.recordedAction.addToMap("action", action);
		return this;
	}

	/**
	 * Locator method getter n'existe pas !!!
	 */
	public TTRecordedActionBuilder setLocator(String locator)
	{
		if (locator != null)
		{
			this.recordedAction.addToMap("locator", locator);
		}
		return this;
	}

	/**
	 * OptionLocator method getter n'existe pas !!!
	 */
	public TTRecordedActionBuilder setOptionLocator(String optionLocator)
	{
		if (optionLocator != null)
		{
			this.recordedAction.addToMap("optionLocator", optionLocator);
		}
		return this;
	}

	/**
	 * locators method getter n'existe pas !!!
	 */
	public TTRecordedActionBuilder setLocators(Locator locators)
	{
		if (locators != null)
		{
			// The Locator is stored as the result of its toJson(), not as the object itself.
			this.recordedAction.addToMap("locators", locators.toJson());
		}
		return this;
	}

	/**
	 * source method getter n'existe pas !!!
	 */
	public TTRecordedActionBuilder setSource(String source)
	{
		if (source != null)
		{
			this.recordedAction.addToMap("source", source);
		}
		return this;
	}

	/**
	 * screenshot method getter n'existe pas !!!
	 */
	public TTRecordedActionBuilder setScreenshot(String screenshot)
	{
		if (screenshot != null)
		{
			this.recordedAction.addToMap("screenshot", screenshot);
		}
		return this;
	}

	/**
	 * tolerance method getter n'existe pas !!!
	 */
	public TTRecordedActionBuilder setTolerance(String tolerance)
	{
		if (tolerance != null)
		{
			this.recordedAction.addToMap("tolerance", tolerance);
		}
		return this;
	}

	/**
	 * uid method getter n'existe pas !!!
	 */
	public TTRecordedActionBuilder setUid(String uid)
	{
		if (uid != null)
		{
			this.recordedAction.addToMap("uid", uid);
		}
		return this;
	}

	/**
	 * supplementName method getter n'existe pas !!!
	 */
	public TTRecordedActionBuilder setSupplementName(String supplementName)
	{
		if (supplementName != null)
		{
			this.recordedAction.addToMap("supplementName", supplementName);
		}
		return this;
	}

	/**
	 * captureMode method getter n'existe pas !!!
	 */
	public TTRecordedActionBuilder setCaptureMode(String captureMode)
	{
		if (captureMode != null)
		{
			this.recordedAction.addToMap("captureMode", captureMode);
		}
		return this;
	}

	public TTRecordedActionBuilder setDirection(String direction)
	{
		if (direction != null)
		{
			this.recordedAction.addToMap("direction", direction);
		}
		return this;
	}

	public TTRecordedActionBuilder setScale(float scale)
	{
		// Primitive values are boxed into the map, so there is no null case; scale is stored as a
		// Float.
		this.recordedAction.addToMap("scale", scale);
		return this;
	}

	public TTRecordedActionBuilder setAngle(float angle)
	{
		// The angle is stored under the key radians, not angle.
		this.recordedAction.addToMap("radians", angle);
		return this;
	}
	
	
	/**
	 * precision method getter n'existe pas !!!
	 */
	public TTRecordedActionBuilder setPrecision(String precision)
	{
		if (precision != null)
		{
			this.recordedAction.addToMap("precision", precision);
		}
		return this;
	}

	/**
	 * precision method getter n'existe pas !!!
	 */
	public TTRecordedActionBuilder setPrecision(Map<String, String> precision)
	{
		if (precision != null)
		{
			// Both precision overloads use one key, so whichever runs last replaces the other's
			// value.
			this.recordedAction.addToMap("precision", precision);
		}
		return this;
	}
	
	public TTRecordedActionBuilder setOffset(float offset)
	{
		// The float and String forms of offset also share a key; the String form stores even null,
		// which replaces any earlier offset.
		this.recordedAction.addToMap("offset", offset);
		return this;
	}

	/**
	 * offset method getter n'existe pas !!!
	 */
	public TTRecordedActionBuilder setOffset(String offset)
	{
		this.recordedAction.addToMap("offset", offset);
		return this;
	}

	/**
	 * top method getter n'existe pas !!!
	 */
	public TTRecordedActionBuilder setTop(String top)
	{
		if (top != null)
		{
			this.recordedAction.addToMap("top", top);
		}
		return this;
	}

	/**
	 * left method getter n'existe pas !!!
	 */
	public TTRecordedActionBuilder setLeft(String left)
	{
		if (left != null)
		{
			this.recordedAction.addToMap("left", left);
		}
		return this;
	}

	/**
	 * value method getter n'existe pas !!!
	 */
	public TTRecordedActionBuilder setValue(String value)
	{
		if (value != null)
		{
			this.recordedAction.addToMap("value", value);
		}
		return this;
	}

	/**
	 * options method getter n'existe pas !!!
	 */
	public TTRecordedActionBuilder setOptions(Map<String, String> options)
	{
		if (options != null)
		{
			this.recordedAction.addToMap("options", options);
		}
		return this;
	}

	/**
	 * delay method getter n'existe pas !!!
	 */
	public TTRecordedActionBuilder setDelay(long delay)
	{
		this.recordedAction.addToMap("delay", delay);
		return this;
	}

	/**
	 * center method getter n'existe pas !!!
	 */
	public TTRecordedActionBuilder setCenter(String center)
	{
		if (center != null)
		{
			this.recordedAction.addToMap("center", center);
		}
		return this;
	}

	/**
	 * span method getter n'existe pas !!!
	 */
	public TTRecordedActionBuilder setSpan(String span)
	{
		if (span != null)
		{
			this.recordedAction.addToMap("span", span);
		}
		return this;
	}

	/**
	 * keyAction method getter n'existe pas !!!
	 */
	public TTRecordedActionBuilder setKeyAction(int keyAction)
	{
		// keyAction is stored as a boxed Integer, and delay above as a Long.
		this.recordedAction.addToMap("keyAction", keyAction);
		return this;
	}

	public TTRecordedActionBuilder setOrientation(String orientation)
	{
		// This setter has no null check: a null orientation is stored as a map entry.
		this.recordedAction.addToMap("orientation", orientation);
		return this;
	}
		
	/**
	 * dateValue method getter n'existe pas !!!
	 */
	public TTRecordedActionBuilder setDateValue(String dateValue)
	{
		if (dateValue != null)
		{
			this.recordedAction.addToMap("dateValue", dateValue);
		}
		return this;
	}

	public TTRecordedAction build()
	{
		// In web mode the source is forced to mobile-web, overwriting any source set earlier.
		if (TouchTestDriver.getInstance().isTouchTestWeb() == true)
			setSource("mobile-web");
		
		// Serialization runs on every build, so the string reflects the map as it stands at this
		// moment.
		this.recordedAction.setStringValue(serialize(this.recordedAction.getMap()));
		TTLog.log("Built: " + this.recordedAction.getStringValue());
		return this.recordedAction;
	}

	protected static String serialize(Map<String, Object> map)
	{
		JsonTree tree = new JsonTree(map);
		return tree.toString();
	}

}
