/*
 * Turns Android touch events into arrays of ContactData and passes them to an InputChannel. The
 * MotionEvent pointer accessors are looked up once by reflection; without getPointerCount a single
 * contact with id 0 is built from plain getX/getY. Press events toggle pointer ids in
 * activePointers and send that tracked set, while up, move and cancel events send one slot per
 * current pointer and then empty the tracked set.
 */
package com.privitra;

import app.input.ContactData;
import app.input.InputChannel;

import android.util.Log;
import android.view.MotionEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;

public final class MultiTouchHandler
{

    private InputChannel listener;

    /**
     * Filled by the static block; each stays null if its lookup throws, and only this one is
     * checked before use.
     */
    private static Method getPointerCountMethod;

    private static Method getPointerIdMethod;

    private static Method getXMethod;

    private static Method getYMethod;

    /**
     * Contacts from press events, one per pointer id, each keeping the coordinates and press flags
     * it was stored with.
     */
    private ArrayList activePointers = new ArrayList();

    public MultiTouchHandler(InputChannel listener)
    {
        this.listener = listener;
    }

    /**
     * A failing listener call is printed and swallowed, so one bad send does not abort event
     * handling.
     */
    private void sendPointers( ContactData[] pointers )
    {
        try
        {
            listener.sendInputEvents(pointers);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    private int findPointerIndex(int pointerId)
    {
        int size = this.activePointers.size();
        for (int i = 0; i < size; i++)
        {
            if (((ContactData)this.activePointers.get(i)).id == pointerId)
            {
                return i;
            }
        }
        return -1;
    }
	static
	{
		try
		{
			getPointerCountMethod = MotionEvent.class.getMethod( "getPointerCount" );
			getPointerIdMethod = MotionEvent.class.getMethod( "getPointerId", int.class );
			getXMethod = MotionEvent.class.getMethod( "getX", int.class );
			getYMethod = MotionEvent.class.getMethod( "getY", int.class );
		}
		catch( SecurityException ex )
		{
			ex.printStackTrace();
		}
		catch( NoSuchMethodException ex )
		{
			ex.printStackTrace();
		}
	}

	public final void handleMotionEvent( MotionEvent event )
	{
		int eventId;
        int touchFlag;
		// Masking drops the pointer-index bits, so any multi-finger down or up arrives as
		// ACTION_POINTER_DOWN or ACTION_POINTER_UP.
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch( action )
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_2_DOWN:
		case MotionEvent.ACTION_POINTER_3_DOWN:
			// pressed pointers are tracked in activePointers
			touchFlag = 1;
			eventId = 0x00000001 | 0x00000008 | 0x00000010;
			break;
        case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_POINTER_2_UP:
		case MotionEvent.ACTION_POINTER_3_UP:
            eventId = 0x00000004;
            touchFlag = 0;
            break;
		case MotionEvent.ACTION_MOVE:
            eventId = 0x00000002 | 0x00000008 | 0x00000010;
            touchFlag = 0;
            break;
        case MotionEvent.ACTION_CANCEL:
            eventId = 0x00000002 | 0x00000020;
            touchFlag = 0;
            break;
		default:
            Log.e("RDP", "poointer action: " + action + " is not processed");
            return;
		}

        // Stays 1 if the reflective call throws; otherwise the returned Integer is unboxed into
        // cnt.
        int cnt = 1;
        if(getPointerCountMethod != null)
        {
    	try
    	{
			if( getPointerCountMethod == null )
			{
			    cnt = 1;
			}
			else
			{
				final Integer c = Integer.class.cast( getPointerCountMethod.invoke( event ) );
				cnt = c;
			}
	    }
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
    	}
		    if( action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP)
		    	System.out.println("xxxx pointes:" + cnt);

		ContactData[] pointers;

        if(getPointerCountMethod != null)
        {
        // A non-positive count returns without sending or touching the tracked set.
        if(cnt <= 0)
        {
            return;
        }

        pointers = (touchFlag == 0) ? new ContactData[cnt] : null;
		for( int i = 0; i < cnt; i++)
		{
			try
			{
				final int x, y;
				Integer f;
				x = Float.class.cast( getXMethod.invoke( event, i ) ).intValue();
				y = Float.class.cast( getYMethod.invoke( event, i ) ).intValue();
				final ContactData pointer = new ContactData();
                pointer.x = x;
                pointer.y = y;
				f = Integer.class.cast( getPointerIdMethod.invoke( event, i ) );
				pointer.id = f.intValue();
				// Within ACTION_POINTER_UP only the lifted pointer gets the up flag; the others
				// carry the move mask. E.g. two fingers with action index 1: contact 0 gets
				// 0x2|0x8|0x10, contact 1 gets 0x4.
				pointer.flags = (action == MotionEvent.ACTION_POINTER_UP && i != event.getActionIndex()) ? (0x00000002 | 0x00000008 | 0x00000010) : eventId;
			    if(touchFlag != 0)
                    {
                        // a second press of the same pointer id releases it
                        int pointerIndex = findPointerIndex(pointer.id);
                        // On removal the new pointer object is simply dropped; only the tracked
                        // entry's index is used.
                        if(pointerIndex == -1)
                        {
                            activePointers.add(pointer);
                        }
                        else
                        {
                            activePointers.remove(pointerIndex);
                        }
                    }
                    else
                    {
                        // drop a single move that stays on the position of the tracked press
                        if(activePointers.size() > 0 && cnt == 1 && pointer.flags == (0x00000002 | 0x00000008 | 0x00000010))
                        {
                            // The early return ends the whole call, so nothing is sent and
                            // activePointers is kept. E.g. a press at (120,80) then a one-pointer
                            // move at (120,80) is dropped; a move to (121,80) is sent.
                            int pointerIndex = findPointerIndex(pointer.id);
                            if(pointerIndex != -1)
                            {
                                ContactData store = (ContactData)activePointers.get(pointerIndex);
                                if(store.x == pointer.x && store.y == pointer.y && store.flags == (0x00000001 | 0x00000008 | 0x00000010))
                                    return;
                            }
                        }
                        // If reflection throws for index i, this slot stays null and the array is
                        // sent with the gap.
                        pointers[i] = pointer;
                    }
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
			}
		}
            // Press events send the tracked set after toggling every pointer in the event:
            // ACTION_DOWN of id 0 sends [0]; a directly following ACTION_POINTER_DOWN with ids 0
            // and 1 toggles 0 out and 1 in, sending [1]. Other events that get past the loop empty
            // the tracked set, so a later press of an id adds it again.
            if(touchFlag != 0)
            {
                ContactData[] contacs = new ContactData[activePointers.size()];
                activePointers.toArray(contacs);
                sendPointers(contacs);
                return;
            }
            else if(activePointers.size() > 0)
                activePointers.clear();
        }
        else
        {
        // Without getPointerCount: one contact with id 0 from the primary pointer, flags straight
        // from the action, and no tracking.
        pointers = new ContactData[1];
            int x = (int)event.getX();
            int y = (int)event.getY();
            final ContactData pointer = new ContactData();
            pointer.x = x;
            pointer.y = y;
            pointer.id = 0;
            pointer.flags = eventId;
            pointers[0] = pointer;
        }

		sendPointers(pointers);
	}
}
