/*
 * Callbacks through which GestureMatrix reports touch results. Taps, presses, drags and swipes
 * arrive in remote coordinates from toCellX and toCellY, long presses arrive in raw screen
 * coordinates, and redraw, zoom and gesture-end notices arrive with no position.
 */
package com.privitra;

public interface GestureListener
{
	void invalidate();
    
	void onZoomed();

	void onPress(int rdpPosX, int rdpPosY);
    
    void onRelease(int rdpPosX, int rdpPosY);

	void onHoldStart();
 
    void onLongPress(float x, float y);
    
    void onTap(int rdpPosX, int rdpPosY);
    
    void onDrag(int rdpPosX, int rdpPosY);
    
    void onSwipe(boolean rightToLeft, int rdpPosX, int rdpPosY);
    
    void onGestureEnd(int touchCount);

	void onGestureFinished();
    
	void onTouchEnd();
}
