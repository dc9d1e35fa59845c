/*
 * Draws the last hit of its DecorViewHitTest over the window when debug HUD drawing is on: an
 * outline and a tinted fill on the found rectangle, a label, and a circle at the touch point. The
 * hit test creates this view and adds it to the decor view. Detaching drops the outline paint and
 * empties the hit test's lists; attaching makes the paint again.
 */
package com.dalnonex.android.touchtest.recording.hittest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.utils.ContextUtils;

public class DecorViewHitTestHud extends View
{
	private View target = null;
	private Paint rectPaint;
	private TextPaint textPaint;
	private TextPaint highlightPaint;
	private DecorViewHitTest hitTest;
	private Rect textBounds = new Rect();
	
	public DecorViewHitTestHud(Context context, View target, DecorViewHitTest hitTest)
	{
		super(context);
		
		setBackgroundColor(Color.TRANSPARENT);
		this.target = target;
		this.hitTest = hitTest;

		// The red stroke paint draws the outline and also the touch point circle.
		rectPaint = new Paint();
		rectPaint.setColor(Color.RED);
		rectPaint.setAlpha(90);
		rectPaint.setStrokeWidth(10);
		rectPaint.setStyle(Paint.Style.STROKE);
		
		textPaint = new TextPaint();
		textPaint.setColor(Color.RED);
		textPaint.setTextSize(32);
		
		highlightPaint = new TextPaint();
		highlightPaint.setColor(Color.BLUE);
		highlightPaint.setAlpha(90);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (TTLog.s_debugHud)
		{
			Point ttPt = hitTest.getTouchPoint();
			Rect ttRect = hitTest.getFoundRect();
			View ttView = hitTest.getFoundView();
			boolean ttVisible = (hitTest.getFlags() & 2) == 2;
			boolean ttInteractive = (hitTest.getFlags() & 4) == 4;
			boolean ttSmart = (hitTest.getFlags() & 8) == 8;
			
			// Later checks win, so the fill is blue when bit 8 is set, magenta for bit 4 without
			// 8, and green for bit 2 alone; with no bits set, the paint keeps the color from the
			// previous draw.
			if (ttVisible)
			{
				highlightPaint.setColor(Color.GREEN);
				highlightPaint.setAlpha(50);
			}
			
			if (ttInteractive)
			{
				highlightPaint.setColor(Color.MAGENTA);
				highlightPaint.setAlpha(50);
			}
			
			if (ttSmart)
			{
				highlightPaint.setColor(Color.BLUE);
				highlightPaint.setAlpha(50);
			}
			
			// touchPoint is set in the same step as foundView, so it is present whenever this
			// branch runs.
			if (ttRect != null && ttView != null)
			{
				canvas.drawRect(ttRect, rectPaint);			
				String ttid = TouchTestDriver.getInstance().getTouchTestId(hitTest.getFoundView());
				if (ttid == null)
				{
					// Unlike the hit test, this fallback skips the resource entry name and goes
					// straight to the string for the view id.
					ttid = ContextUtils.getInstance().getString(hitTest.getFoundView().getId());
					if (ttid.isEmpty())
						ttid = null;
				}
								
				// Without an id, the label is the class name from its last dot onward:
				// android.widget.Button gives .Button.
				String text = (ttid != null) ? ("id=" + ttid) : hitTest.getFoundView().getClass().getName().substring(hitTest.getFoundView().getClass().getName().lastIndexOf('.'));
				textPaint.getTextBounds(text, 0, text.length(), textBounds);
				canvas.drawRect(ttRect, highlightPaint);
				// The baseline sits one text height plus 10 pixels below the rect's top, which
				// keeps the label inside the rect.
				canvas.drawText(text, ttRect.left, ttRect.top + textBounds.height() + 10, textPaint);
				canvas.drawCircle(ttPt.x, ttPt.y, 10, rectPaint);
			}
		}
	}
		
	@Override
	protected void onDetachedFromWindow()
	{
		if (TTLog.s_debug)
			TTLog.debug("TTDecorViewHitTestHud: Detached from " + target);
		rectPaint = null;
		hitTest.clear();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (TTLog.s_debug)
			TTLog.debug("TTDecorViewHitTestHud: Attached to " + target);
		// A detach dropped the outline paint: it is made again for the next draws.
		if (rectPaint == null)
		{
			rectPaint = new Paint();
			rectPaint.setColor(Color.RED);
			rectPaint.setAlpha(90);
			rectPaint.setStrokeWidth(10);
			rectPaint.setStyle(Paint.Style.STROKE);
		}
	}
}
