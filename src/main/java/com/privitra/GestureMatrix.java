/*
 * Turns touch events into a view transform and remote pointer actions, and the class is itself the
 * display Matrix. A one-finger move started quickly pans it, and two widely spread fingers
 * pinch-zoom it around their midpoint. Other touches are reported to the GestureListener as taps,
 * presses, drags, long presses and two-finger swipes, with points mapped through toCellX and
 * toCellY. onTouchEvent keeps its state between events in gestureMode, savedMatrix and the timing
 * and position fields, so it must see every event of a touch in order. Multi-touch and
 * device-source calls go through reflection, so a missing API gives a zero span and no pinch.
 */
package com.privitra;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Build;
import android.util.FloatMath;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.lang.reflect.Method;

public final class GestureMatrix extends Matrix
{
	// Multi-touch and input device methods, looked up by reflection
	private static Method getXMethod = null, getYMethod = null, getPointerCountMethod;
	private static Method getDeviceMethod, getSourcesMethod;
	private static Class inputDeviceClass;
				
	/**
	 * When a lookup fails its Method stays null, and getPointerSpan and isPinch then return 0 and
	 * false.
	 */
	static
	{
		try
		{
			getXMethod = MotionEvent.class.getMethod("getX", new Class[] { Integer.TYPE });
			getYMethod = MotionEvent.class.getMethod("getY", new Class[] { Integer.TYPE });
			getPointerCountMethod = MotionEvent.class.getMethod("getPointerCount");
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		
		// InputDevice is looked up only above API level 8, and otherwise getDeviceSources returns
		// 0.
		if (Build.VERSION.SDK_INT > 8)
		{
			try
			{
				inputDeviceClass = Class.forName("android.view.InputDevice");
				getDeviceMethod = inputDeviceClass.getMethod("getDevice", Integer.TYPE);
				getSourcesMethod = inputDeviceClass.getMethod("getSources");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private boolean panEnabled = true;
	private long swipeTimeout = 180;
	private int pointerCount = 1;
	private boolean holdEnabled, multiTouch;
    private boolean zoomEnabled = true;
	private float[] matrixValues = new float[9];
	private int touchSlop = 10;

	/**
	 * Set by onTouchEvent: 0 is an undecided single touch, 1 is pan, 2 is pinch zoom and 3 is a
	 * multi-finger gesture.
	 */
	private int gestureMode = 0;
	
	private PointF pivot = new android.graphics.PointF();
	private PointF startPoint = new android.graphics.PointF();
	private float startSpan = 1.0f;
	private Matrix savedMatrix = new Matrix();
	
	private int lastTapX;
	private int lastTapY;
	private GestureListener listener;
	
	private float density = 1;

	private float verticalSlop = 0F;
	private float horizontalSlop = 0F;
	
	public GestureMatrix(GestureListener listener)
	{
		super();
		this.listener = listener;
		// With density forced to 1 the slops below are plain pixels: 100 vertical, 350 horizontal
		// and 10 for touch movement.
		density = 1;
		
		Log.i("RDP", "Device density:" + density);
		if(density < 0.01)
			density = 1;
		
		verticalSlop = 100 * density;//100px
		horizontalSlop = 350 * density;//350px	
		touchSlop *= density;
	}
	
	public void setPanEnabled(boolean enabled)
	{
		panEnabled = enabled;
	}
	
	public void setHoldEnabled(boolean holdEnabled)
	{
		this.holdEnabled = holdEnabled;
	}
	
	public float getScaleX()
	{
		// Each getter copies the whole matrix into the shared array, where indices 0, 2 and 5 hold
		// scale X, translate X and translate Y.
		getValues(matrixValues);
		return matrixValues[0];
	}
	
	public float getScaleY()
	{
		getValues(matrixValues);
		return matrixValues[Matrix.MSCALE_Y];
	}
	
	public float getTranslateX()
	{
		getValues(matrixValues);
		return matrixValues[2];
	}
	
	public float getTranslateY()
	{
		getValues(matrixValues);
		return matrixValues[5];
	}
	
	private float lastX;
	private float lastY;
	private long touchDownTime;
	private long moveTime;
	private long lastTapTime;
	private boolean doubleTap;
	private boolean longPress;
	
	private float downX;
	private float downY;
	/**
	 * Distance between pointers 0 and 1, so fingers at (0,0) and (30,40) give 50. A failure before
	 * the square root returns 0.
	 */
	private static float getPointerSpan(MotionEvent event)
	{
		if (getXMethod == null)
		{
			return 0;
		}
		
		float x, y, span = 0;
		try
		{
			Float f;
			f = (Float) getXMethod.invoke(event, 0);
			x = f;
			f = (Float) getXMethod.invoke(event, 1);
			x -= f;
			f = (Float) getYMethod.invoke(event, 0);
			y = f;
			f = (Float) getYMethod.invoke(event, 1);
			y -= f;
			span = FloatMath.sqrt(x * x + y * y);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return span;
	}
	
	/**
	 * True only for exactly two pointers more than 100 px apart vertically or more than 350 px
	 * apart horizontally. Fingers 120 px apart vertically count as a pinch, while fingers 300 px
	 * apart horizontally do not.
	 */
	private boolean isPinch(MotionEvent event)
	{
		if (getXMethod == null)
		{
			return false;
		}
		
		float x, y;
		try
		{
			int pointerCount = ((Integer) getPointerCountMethod.invoke(event)).intValue();
			if (pointerCount == 2)
			{
				Float f;
				f = (Float) getXMethod.invoke(event, 0);
				x = f;
				x -= (Float) getXMethod.invoke(event, 1);
				
				f = (Float) getYMethod.invoke(event, 0);
				y = f;
				f = (Float) getYMethod.invoke(event, 1);
				y -= f;
				
				// Pinch when the two fingers are far enough apart
				// vertically or horizontally
				return Math.abs(y) > verticalSlop || Math.abs(x) > horizontalSlop;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Inverts the matrix: with translate -200 and scale 2, screen x 100 maps to (100 + 200) / 2 =
	 * 150.
	 */
	public int toCellX(float screenX) { return(int)((screenX-getTranslateX())/getScaleX()); }
	public int toCellY(float screenY) { return(int)((screenY-getTranslateY())/getScaleY()); }
	
	public boolean onTouchEvent(final MotionEvent event)
	{
		final float screenX = event.getX();
		final float screenY = event.getY();
		
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				pointerCount = 1;
				savedMatrix.set(this);

				lastX = event.getX();
				lastY = event.getY();
	            startPoint.set(lastX, lastY);
				gestureMode = 0;
				touchDownTime = System.currentTimeMillis();
				// A double tap needs the new touch within 200 ms of the last tap and within 20
				// cells of it on each axis.
				doubleTap = (touchDownTime - lastTapTime) < 200L && Math.abs(toCellX(screenX) - lastTapX) < 20 && Math.abs(toCellY(screenY) - lastTapY) < 20;
			    moveTime = 0;
	            longPress = false;
	            
	            downX = screenX;
	            downY = screenY;
				break;
			
			case MotionEvent.ACTION_UP:
				// Only an undecided touch that was not marked longPress produces click or release
				// events. Mode 3 reports its pointer count instead, and pan or pinch touches end
				// with no callback.
				if (!longPress && gestureMode == 0)
				{
					// Simulate mouse left click
					long now = System.currentTimeMillis();
                    long holdDuration = now - touchDownTime;
                    if (moveTime == 0)
                    { // No move since touch down
						// A stationary touch held under 500 ms, or any touch from a mouse source,
						// counts as a tap, and a longer hold becomes a long press at screen
						// coordinates.
						if (holdDuration < 500L || ((getDeviceSources(event.getDeviceId()) & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE))
						{
                            lastTapTime = now;
                            // a double tap reuses the first tap's position
                            if (!doubleTap)
                            {
                                lastTapX = toCellX(screenX);
                                lastTapY = toCellY(screenY);
                            }
                            
							// Press, release and tap go out in that order at the tap cell, which
							// for a double tap is the first tap's cell.
							listener.onPress(lastTapX, lastTapY);
							listener.onRelease(lastTapX, lastTapY);
							listener.onTap(lastTapX, lastTapY);
						} else
						{
							listener.onLongPress(screenX, screenY);
						}
                        
						if (holdEnabled)
						{
							listener.onHoldStart();
						}
					} else
					{
						// A touch that moved ends its drag with a release at the lift point.
						listener.onRelease(toCellX(screenX), toCellY(screenY));
					}
					
					listener.onTouchEnd();
					listener.onGestureFinished();
				} else if (gestureMode == 3)
				{
					// Multi finger gesture
					listener.onGestureEnd(pointerCount);
				}
				
				gestureMode = 0;
				break;
			
			case MotionEvent.ACTION_POINTER_DOWN:
				try
				{
					// If reflection fails, pointerCount keeps its previous value.
					int count = ((Integer) getPointerCountMethod.invoke(event)).intValue();
					pointerCount = count;
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				
				multiTouch = isPinch(event);
				if (multiTouch)
				{
					startSpan = getPointerSpan(event);
					savedMatrix.set(this);

					// zoom around the middle of the two fingers
					float x = 0F, y = 0F;
					try
					{
						x = (Float) getXMethod.invoke(event, 0);
						x += (Float) getXMethod.invoke(event, 1);
						y = (Float) getYMethod.invoke(event, 0);
						y += (Float) getYMethod.invoke(event, 1);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
		            // Pivot is the midpoint of the two fingers: (100,200) and (300,400) give
		            // (200,300). scaleAt later zooms around it.
		            pivot.set(x / 2, y / 2);
					gestureMode = 2;
					break;
				}
				
				// Fingers too close together for a pinch start a multi-finger gesture, which
				// ACTION_UP reports through onGestureEnd.
				gestureMode = 3; // multi finger gesture
				break;
			
			case MotionEvent.ACTION_POINTER_UP:
				// Marking longPress suppresses the tap, press and drag callbacks for the rest of
				// this touch.
				longPress = true;
                break;
			
			case MotionEvent.ACTION_MOVE:
			   
                // The first move decides the mode. Movement under touchSlop on both axes is
                // ignored and moveTime is reset, so the next move decides again. Movement within
                // 180 ms of touch down, with pan enabled, becomes a pan. Otherwise a press at the
                // down point starts a drag.
                if (gestureMode == 0 && moveTime == 0)
				{
                    moveTime = System.currentTimeMillis();
                    long holdDuration = moveTime - touchDownTime;
                    if (Math.abs(screenX - downX) < touchSlop && Math.abs(screenY - downY) < touchSlop)
					{
						moveTime = 0;
                        break;
                    }
                    if (panEnabled && holdDuration < swipeTimeout)
                    {
						longPress = true;
						gestureMode = 1;
                    }
                    
					// Initial press
                    if (!longPress)
                    {
                        listener.onPress(toCellX(downX), toCellY(downY));
                    }
                }
                
				switch (gestureMode)
				{
                    case 1:
						// Pan
						set(savedMatrix);
						// Restores the matrix saved at touch down and applies the total offset
						// from the start point, so offsets do not add up across events.
						postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
						listener.invalidate();
						break;
					
					case 2:
						// Pinch zoom
						float curSpan = getPointerSpan(event);
						// Scale is relative to the matrix saved at the second finger's down, so a
						// span growing from 200 to 300 gives 1.5.
						if (curSpan > 10.0F)
						{ // Set some threshold
							set(savedMatrix);
							float scale = curSpan / startSpan;
							scaleAt(scale, scale);
						}
						break;
					
					case 3:
						// Two finger vertical swipe
						if (pointerCount == 2)
						{
							float distanceY = event.getY() - lastY;
							// Each 40 px of vertical travel since the last report fires onSwipe,
							// with upward travel passing true. lastY is then reset, so a long
							// swipe fires repeatedly.
							if (Math.abs(distanceY) >= 40)
							{
								listener.onSwipe(distanceY < 0 ? true : false, toCellX(screenX), toCellY(screenY));
								lastX = event.getX();
								lastY = event.getY();
							}
						}
						break;
                    
                    default:
                        if (!longPress)
                        {
							listener.onDrag(toCellX(screenX), toCellY(screenY));
						}
				}
				break;
		}
		
		return true;
	}
	
	/**
	 * Returns 0 when the lookups are missing, the device is unknown or the call fails, and the
	 * mouse test in ACTION_UP is then false.
	 */
	private static int getDeviceSources(int id)
	{
		int sources = 0;
		if (getSourcesMethod != null && getDeviceMethod != null)
		{
			try
			{
				Object device = getDeviceMethod.invoke(null, id);
				sources = device == null ? 0 : ((Integer) getSourcesMethod.invoke(device)).intValue();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		
		return sources;
	}

	
	public void scaleBy(float gestureScale)
	{
		scaleAt(gestureScale, gestureScale);
	}
	
	public void scaleAt(float scaleX, float scaleY)
	{
        if (zoomEnabled)
		{
            // Block screen shrink to less than 1/2
            if (!(getScaleX() < 0.5 && scaleX < 1))
            {
                // Zooming out is refused once scale X is below 0.5, while zooming in always
                // applies. At scale 0.6 a factor of 0.5 still applies and gives 0.3.
                postScale(scaleX, scaleY, pivot.x, pivot.y);
                listener.invalidate();
				listener.onZoomed();
			}
		}
	}
	
	public void translateBy(float dx, float dy)
	{
		// Panning is gated by panEnabled, just as scaleAt is gated by zoomEnabled, which
		// disableZoom clears for good.
		if (panEnabled)
		{
			postTranslate(dx, dy);
			listener.invalidate();
		}
	}
	
	public void disableZoom() {
		this.zoomEnabled = false;
	}
}
