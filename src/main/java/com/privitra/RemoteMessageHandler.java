/*
 * Applies updates from the connection side to the remote view on the thread whose Looper built
 * this Handler, since the no-argument super() binds to the creating thread. The what code selects
 * the action: 0 redraws a rectangle, 1 passes a string to showToast, 6 a resource id to
 * showToastResId, 4 swaps the view's bitmap, 5 moves the cursor.
 */
package com.privitra;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;

final class RemoteMessageHandler extends Handler
{
      final AbstractRemoteView view;
      
      /**
       * Holds the same view as view; case 0 uses this copy.
       */
      private AbstractRemoteView ownerView;
      
      private RemoteMessageHandler(final AbstractRemoteView view) 
      {
    	  super();
    	  this.view = view;
          this.ownerView = view; 
      }

      /**
       * The byte argument is ignored and everything is delegated to the private constructor.
       */
      RemoteMessageHandler(final AbstractRemoteView view, byte unused)
      {
          this(view);
      }

      public final void handleMessage(Message msg)
      {
              switch(msg.what)
              {
                case 0: // invalidate a region
				{
					  final RectF r = (RectF)msg.obj;
					  this.ownerView.invalidate((int)r.left, (int)r.top, (int)r.right, (int)r.bottom);
				}
                      break;

                case 1: // show a message
                	final String info = (String)msg.obj;
                      view.remoteActivity.showToast(info);
                      // arg1 equal to 9999 also finishes the activity after showToast; case 6 does
                      // the same.
                      if(msg.arg1 == 9999)
                      {
                              view.remoteActivity.finish();
                      }
                      break;
                      
                case 4: // new bitmap
                      // ready is false while the old bitmap is recycled, and becomes true only
                      // after the new bitmap and its width and height are in place.
                      if(view.bitmap != null)
                      {
                              view.ready = false;
                              view.bitmap.recycle();
                              view.bitmap = null;
                      }

                      view.bitmap = (Bitmap)msg.obj;
                      view.contentWidth = view.bitmap.getWidth();
                      view.contentHeight = view.bitmap.getHeight();

                      view.ready = true;
                      break;
                      
                case 5: // move cursor
                      view.moveCursorBy(msg.arg1, msg.arg2);
                      break;
                      
                case 6: // error signal
                	// arg2 carries a string resource id.
                	final int sigals = msg.arg2;
                		view.remoteActivity.showToastResId(sigals);
                      if(msg.arg1 == 9999)
                      {
                              view.remoteActivity.finish();
                      }
                      break;
              }
      }
}
