/*
 * Runs an RDP session inside a RemoteView. startRemoting fills the shared RdpSettings from intent
 * extras or from a stored connection row, decodes an option bit field and loads a keyboard map. It
 * then allocates the frame bitmap and local surface, and starts a ConnectThread either directly or
 * after a credentials dialog. Pointer, wheel and key-char callbacks become RdpInputEvent objects
 * passed to inputSender, and they drop input when there is no sender or no connected session.
 * Resize, layout and stop handling act on the connectThread and localSurface fields that
 * startRemoting creates.
 */
package org.privitra;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.io.InputStream;

import app.common.util.DelayedRunner;
import app.common.util.ResUtil;
import net.remote.rdp.RdpSession;
import net.remote.rdp.Session;
import net.remote.rdp.config.RdpSettings;

public class RdpView extends RemoteView {

	
	InputSender inputSender;
	TouchHandler touchHandler;
	boolean touchEnabled;	
	LocalSurface localSurface = null;
	RdpSession remoteSession = null;  
	private ConnectThread connectThread = null;
	/**
	 * Set by pointerDown and cleared by every pointerMove, so pointerUp sees it true only when no
	 * move came between press and release.
	 */
	private boolean rightButtonHeld;
	
	boolean useAlternateKeys;
	RdpSettings settings;	
	/**
	 * Taken from option bit 0x1000. It swaps the 4096 and 8192 flags between the primary and
	 * secondary press and release events.
	 */
	private boolean invertedWheel;
	

	public RdpView(Context context, AttributeSet attrs) {
		super(context, attrs,0);
		
		Log.i("RDP", "start rdp view...");
		settings = new RdpSettings();
    	SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences( context );
    	// The preference is stored as a string and parsed here, so a non-numeric value throws
    	// NumberFormatException. Values below 6 are raised to 6; for example, "4" becomes 6.
    	settings.bufferSize = Integer.parseInt(prefs.getString("buffer_size_pref","6"));
    	if(settings.bufferSize<6){
    		settings.bufferSize = 6;
    	}
		
		
	}
	
	
	@Override
	protected final void startRemoting() {
		Log.i("REMOTE", "RDP start remoting...");
		// rdpset is the same object as settings, so everything written here is later read through
		// settings by the credentials, keyboard and resize paths.
		RdpSettings rdpset = settings;
		
		Bundle extras = activity.getIntent().getExtras();
		// An id of -999, the default when the extra is absent, means the connection details come
		// from the extras themselves. Any other id is looked up in ConnectionDb.
		long id = extras.getLong("id",-999);
		
		rdpset.width = screenWidth; 
		rdpset.height = screenHeight; 
		int flag;
		
		if(id == -999){
			rdpset.server = extras.getString("server");
			String sport =  extras.getString("port");
			if(sport!=null){
				rdpset.port = Integer.parseInt(sport);
			}				
			String user = extras.getString("user");
			if(user!=null)
				rdpset.user = user;
			String password = extras.getString("password");
			if(password!=null)
				rdpset.password = password;
			
			rdpset.setColorDepth(extras.getInt("color",16));
			// In this branch the option bits come from the "options" extra, defaulting to 0. In
			// the stored branch they come from the "sound" column, and the bit tests after the
			// if/else read whichever value was set.
			flag = extras.getInt("options", 0);
			rdpset.sound = (flag & 1) != 0;
			
			rdpset.keyboardLayout = extras.getInt("keyboard",1033);
			if((flag & 2048) != 0)
				rdpset.protocolLevel = 3;
			
			String domain = extras.getString("domain");
			if(domain!=null)
				rdpset.domain = domain;
			
			String path = extras.getString("program");
			if(path!=null)
				rdpset.program = path;
			
			String wd = extras.getString("folder");
			if(wd!=null)
				rdpset.workingDir = wd;
			
			String advServer = extras.getString("as_host");
			if(advServer!=null && advServer.length()>0)
				rdpset.asHost = advServer;
			
		}else{
	        
	        ConnectionDb db = ConnectionDb.getInstance(activity.getApplicationContext());
	        db.open();
	        Cursor cursor = db.getConnection(id);
        	rdpset.server = cursor.getString(cursor.getColumnIndex("host"));
        	String sport =  cursor.getString(cursor.getColumnIndex("port"));
        	if(sport!=null){
        		rdpset.port = Integer.parseInt(sport);
        	}				
        	rdpset.user = ConnectionDb.getUser(cursor);
        	rdpset.password = ConnectionDb.getPassword(cursor);
        	rdpset.setColorDepth(ConnectionDb.getColorDepth(cursor));
        	
        	flag = cursor.getInt(cursor.getColumnIndex("sound"));
			rdpset.sound = (flag & 1) != 0;
			
			rdpset.keyboardLayout = ConnectionDb.getKeyboardLayout(cursor);
        	
			// Domain, advanced host and working directory are stored in the pre1, pre2 and pre3
			// columns. As in the extras branch, the advanced host is kept only when it is
			// non-empty.
			String domain = cursor.getString(cursor.getColumnIndex("pre1"));
			if(domain!=null)
				rdpset.domain = domain;
			
			String path =  cursor.getString(cursor.getColumnIndex("path"));
			if(path!=null)
				rdpset.program =  path;
			
			String wd = cursor.getString(cursor.getColumnIndex("pre3"));
			if(wd!=null)
				rdpset.workingDir = wd;
			
			String advServer = cursor.getString(cursor.getColumnIndex("pre2"));
			if(advServer!=null && advServer.length()>0)
				rdpset.asHost = advServer;

			if ((flag & 0x800) != 0)
				rdpset.protocolLevel = 3;
        	
        	cursor.close();
        	db.close();
        	
		}
		
		rdpset.optionBit2 = (flag & 2)!=0;
		rdpset.optionBit4 = (flag & 4)!=0;	
		rdpset.recording = (flag & 64)!=0;
		rdpset.legacyMode = (flag & 0x80)!=0;
		// Recording never stays enabled. When bit 64 is set, the flag is cleared again and a toast
		// from the record_ent string resource is shown instead.
		if(rdpset.recording){
			rdpset.recording = false;
			activity.showToastResource(ResUtil.getResourceId(activity,"string","record_ent"));
		}
	
		// Bit 16 is tested before bit 8, so a flag of 24 gives speedLevel 2. With neither bit set
		// the level is 1.
		if ((flag & 16) != 0) {
			rdpset.speedLevel = 2;
		} else if ((flag & 8) != 0) {
			rdpset.speedLevel = 0;
		} else {
			rdpset.speedLevel = 1;
		}

		if ((flag & 0x20) != 0) {
			rdpset.optionValue = 128;
		}
		

		// Alternate Keys
		if ((flag & 0x0400) != 0) {
			useAlternateKeys = true;
		}
		
		rdpset.credSsp = ((flag & 0x0100) != 0)?1:0;//credSSP
		// Note the inverted sense: bit 512 disables the cache rather than enabling it.
		rdpset.cacheEnabled = (flag & 512)==0;
		invertedWheel = (flag & 0x1000) != 0;

		// A program starting with "||" switches to RemoteApp mode. The program and working
		// directory move to the remoteApp fields and the plain ones are emptied. Because of this,
		// onResize later skips resizing, and onLayoutChanged reinitialises the surface instead.
		if(rdpset.program!=null && rdpset.program.startsWith("||")){ //remoteapp
			rdpset.remoteApp = true;
			rdpset.remoteAppProgram = rdpset.program;
			rdpset.remoteAppFolder = rdpset.workingDir;
			rdpset.program =  "";
			rdpset.workingDir = "";
		}else{
			rdpset.remoteApp = false;
		}
			
		Log.w("RDP","width = "+rdpset.width+" height "+rdpset.height+" leagacyMode ="+rdpset.legacyMode);
		
		
		
		//starting
		
    	int kl =(int)rdpset.keyboardLayout;
    	int resKeyId = 0;
    	// The key map is the raw resource named "k" plus the layout number, for example k1033 for
    	// 1033. When that resource is absent, missingLayout is set and k1033 is loaded in its
    	// place.
    	resKeyId = ResUtil.getResourceId(activity,"raw", "k"+kl);
    	keyMapper.missingLayout = (resKeyId==0); 
    	if(resKeyId==0)
    		resKeyId = ResUtil.getResourceId(activity,"raw", "k1033");
    	Log.i("REMOTE", "kdb layout:"+kl+" resId:"+resKeyId+" hasFile:"+!keyMapper.missingLayout);
    	InputStream stream = getContext().getResources().openRawResource(resKeyId);
    	keyMapper.load(stream);
        // For these three layouts the map file is still loaded by number, but the layout in
        // settings becomes 0 and specialLayout is set.
        if (kl == 99999 || kl==99998 || kl==99997) {
        	settings.keyboardLayout = 0;
        	specialLayout = true;

        }

		
		boolean okToConnect = true;
	
		try{
        	Bitmap bm = null;
        	if(squareBitmap){
            	// With squareBitmap, both sides use the larger screen dimension; for example,
            	// 1280x720 gives a 1280x1280 bitmap.
            	int max = Math.max(screenWidth, screenHeight);
            	bm = RemoteView.createBitmap(max, max, Bitmap.Config.RGB_565,activity);
        	}else{
        		bm = RemoteView.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565,activity);
        	}
        	bitmap =bm;
            localSurface = new LocalSurface(bm, screenWidth, screenHeight, this, settings);
            
            Log.i("RDP", "init local surface.... server="+rdpset.server+" port"+rdpset.port+" width="+screenWidth+" height="+screenHeight+
            		" cache enabled="+super.isDrawingCacheEnabled());
            
        }   catch (Throwable e) {
        	// On any Throwable during allocation, the view cleans up, shows the error as a toast,
        	// finishes the activity and skips connecting.
        	e.printStackTrace();
        	cleanup();
        	this.activity.showToast(getErrorMessage(e));
        	activity.finish();
        	okToConnect = false;
        }
	
		
		if(okToConnect){
			boolean askCredentials = false;
			Log.i("REMOTE","credSSP:"+rdpset.credSsp);
			// Credentials are asked for only when CredSSP is on and the user or password is null
			// or empty. In that case onCredentialsEntered starts the ConnectThread after the
			// dialog.
			if(rdpset.credSsp==1){//credSSP
				askCredentials = rdpset.user==null || rdpset.user.length()==0 || rdpset.password == null || rdpset.password.length()==0;
			}
			
			if(askCredentials){
				String[] credentials = new String[] { settings.user, settings.password, settings.domain };
				new CredentialsDialog(this.activity, this.activity, credentials).show();
			}else{
				connectThread = new ConnectThread(this, null);
	        	connectThread.start();
			}

		}
		
	
	}
	
	final void handleTap(int x, int y,boolean isPointer) {
		// dx and dy measure distance from the view origin. A tap within 15 pixels of the top-left
		// corner on both axes, such as (10, 5), opens the keyboard. Any other tap, when isPointer
		// is true, gives a TapAction for that point to a DelayedRunner with 999L and starts it.
		int dx = Math.abs(0-x);
		int dy = Math.abs(0-y);
		
		if(dx<15 && dy<15){
			((RemoteActivity)hostContext).showKeyboard(x,y);
			
		}else if(isPointer){
			DelayedRunner t = new DelayedRunner(999L, new TapAction(this,x,y),false);		
			t.start();
		}
    }
	
	
	private final boolean isConnected(){
		
		Session sess = (Session) (remoteSession);
		if (sess == null){ 
			return false;
		}
		return sess.isConnected();
	}
	
	private void sendPointerEvent(int flag, int param){
		// Builds a type 0 event with the given flags and data. sendKeyDown and sendKeyUp use it
		// for scan codes, and it does not check inputSender itself.
		RdpInputEvent e = new RdpInputEvent(this,0,null);
		e.flags = flag; e.data = param;
		inputSender.send(e);
	}
	
	@Override
    protected boolean sendKeyChar(int scanCode) {
        
		
		// Sends nothing and returns false in legacy mode, without a connected session or without
		// inputSender. Otherwise it sends a type 2 event carrying the scan code and returns true.
		if(settings.legacyMode) return false;
		
		if(!isConnected())
			return false;
		if(inputSender==null)
			return false;
		
		RdpInputEvent e = new RdpInputEvent(this, 2,null);
		e.keyCode = scanCode;
		inputSender.send(e);
		return true;
    }
	
    // Maps an Android key code to an RDP scan code, 0 if there is none.
    @Override
	public final int toScanCode(int keycode) {
		
		// Several key codes share a result (4, 28 and 111 all give 1; 66, 23 and 160 give 28).
		// Codes 131 to 140 map to consecutive values 59 to 68, and any code not listed returns 0.
		switch (keycode) {
			case 0:
				return 219;
			case 4: //back
			case 28:
			case 111:
				return 1; //escape
			case 84: //search 
			case 117:
				return 219;
			case 10000:
				return 41;
			case 10018:
				return 183;
			case 112:
				return 211;
			case 113:
			case 114:
				return 29; //ctrl
			case 122:
				return 199;
			case 123:
				return 207;
			case 124:
				return 210;
			case 131:
				return 59; 
			case 132:
				return 60; 
			case 133:
				return 61;
			case 134:
				return 62; 
			case 135: 
				return 63; 
			case 136: 
				return 64; 
			case 137: 
				return 65; 
			case 138: 
				return 66; 
			case 139: 
				return 67; 
			case 140: 
				return 68; 
			case 141: 
				return 87; 
			case 142:
				return 88;
			case 82: //menu
				return 221;
			case 121:
				return 157;
			case 66:
			case 23:
			case 160:
				return 28;
			case 67:
				return 14;
			case 92: //page up
			case 24:
				return 201;
			case 93: //page down
			case 25:
				return 209;
			case 19:
				return 200;
			case 20:
				return 208;
			case 21:
				return 203;
			case 22:
				return 205;
			case 57:
			case 58:
				return 56; //alt
			case 59:
			case 60:
				return 42; //shift
			case 61:
				return 15;
			case 62:
				return 57;
			case 115:
				return 58;
			case 116:
				return 70; 
			case 118:
				return 220;
			case 143:
				return 69;
			case 144:
				return 82;
			case 145:
				return 79;
			case 146:
				return 80;
			case 147:
				return 81;
			case 148:
				return 75;
			case 149:
				return 76;
			case 150:
				return 77;
			case 151:
				return 71;
			case 152:
				return 72;
			case 153:
				return 73;
			case 154:
				return 53;
			case 155:
				return 55;
			case 156:
				return 74;
			case 157:
				return 78;
			case 158:
				return 83;
			case 159:
				return 51;
			case 161:
				return 13;

			
		}
		
		return 0;
	}
    
	@Override
	public final int translateKey(int keyCode, int scanCode, int flags) {
		// Passes the scan code through unchanged and ignores keyCode and flags.
		return scanCode;
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When touch is enabled and a handler exists, the event is consumed here and does not
		// reach the parent view.
		if(touchEnabled && touchHandler!=null){
			touchHandler.handleTouch(event);
			return true;
		}
		
		return super.onTouchEvent(event);
	}
	 
	@Override
	public final void pointerMove(final int leftRight, final int param, boolean isDragging, int pointerCount) {
		if(!isConnected()) return;
		if(inputSender==null) return;
		

		int op = 2048;
		// Exactly two pointers turn flag 2048 into 10240, which is 2048 plus 8192.
		if (pointerCount == 2) {
			op = 10240;
		}

		RdpInputEvent e = new RdpInputEvent(this, 1,null);
		e.eventType = 32769;
		e.flags = op;
		e.data = leftRight;
		e.extraData = param;
		inputSender.send(e);
		rightButtonHeld = false;

	}

	@Override
	public final void pointerDown(int x, int y) {
		if(inputSender==null) return;
		if(!isConnected()) return;
		// A move to the press point is sent first. That move clears rightButtonHeld, which is then
		// set again once the press is sent.
		pointerMove(x, y, false, 0);
		RdpInputEvent e = new RdpInputEvent(this, 1,null);
		e.eventType = 32769;
		// The press differs from the release in pointerUp only by the added 32768.
		int op = 4096 | 32768;
		if (invertedWheel){
			op = 8192 | 32768;
		}
		e.flags = op;
		e.data = x;
		e.extraData = y;
		inputSender.send(e);
		rightButtonHeld = true;
	}

	@Override
	public final void pointerUp(int x, int y) {
		if(inputSender==null) return;
		if(!isConnected()) return;
		RdpInputEvent e = new RdpInputEvent(this, 1,null);
		e.eventType = 32769;
		int op = 4096;
		if (invertedWheel){
			op = 8192;
		}
		e.flags = op;
		e.data = x;
		e.extraData = y;
		inputSender.send(e);
		// Reaching here with rightButtonHeld still set means no move came since pointerDown, so
		// the release is also handled as a pointer tap.
		if(rightButtonHeld){
			handleTap(x,y,true);
		}

	}

	@Override
	public final void secondaryUp(int x, int y) {
		if(inputSender==null) return;
		if(!isConnected()) return;
		RdpInputEvent e = new RdpInputEvent(this, 1,null);
		e.eventType = 32769;
		int op = 8192;
		if (invertedWheel){
			op = 4096;
		}
		e.flags = op;
		e.data = x;
		e.extraData = y;
		inputSender.send(e);
	}
	
	@Override
	public final void secondaryDown(int x, int y) {
		if(inputSender==null) return;
		if(!isConnected()) return;
		pointerMove(x, y, false, 0);
		RdpInputEvent e = new RdpInputEvent(this, 1,null);
		e.eventType = 32769;
		int op = 8192 | 32768;
		if (invertedWheel){
			op = 4096 | 32768;
		}
		e.flags = op;
		e.data = x;
		e.extraData = y;
		inputSender.send(e);
	}

	
	@Override
	public void onResize(int x, int y) {
		// Resizing is skipped in RemoteApp mode and before both a connect thread and a local
		// surface exist. Otherwise the remote session and the local surface both get the new size.
		if(connectThread!=null && localSurface!=null && !settings.remoteApp){
			connectThread.resize(x, y);
			localSurface.resize(x,y);
			
			
		}
	}
	
	
	
	@Override
	public void scrollWheel(boolean scrollDown, int x, int y) {
		if(inputSender==null) return;
		if(!isConnected()) return;
		RdpInputEvent e = new RdpInputEvent(this, 1,null);
		e.eventType = 32769;
		e.data = x;
		e.extraData = y;
		// Scrolling down sends flags 904 and scrolling up sends 632, at the given coordinates.
		e.flags = scrollDown?904:632;
		inputSender.send(e);
	}
	
	@Override
	public void onStateChanged(int state) {
		// State 3 hides the soft keyboard; all other states are ignored.
		if(state == 3){
			((RemoteActivity)hostContext).toggleKeyboard(false);
		}
	}
	
		@Override
		public void onLayoutChanged() {
			// Only RemoteApp sessions rebuild the local surface at the current screen size. A
			// failure there is only printed, so the parent layout handling still runs.
			if(settings.remoteApp){
				LocalSurface srf = localSurface;
				if(srf!=null){ 
					try {
						srf.reinit(screenWidth,screenHeight);
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
			}
			super.onLayoutChanged();
		}
	
	@Override
	public void sendKeyDown(int scanCode) {
		if(!isConnected()) return;
		
		// The ctrl (29) and alt (56) presses go out before the key itself. sendKeyUp releases them
		// in reverse order with flag 49152, so the modifiers wrap the key.
		if(ctrlPressed){
			sendPointerEvent(0,29);
		}
		if(altPressed){
			sendPointerEvent(0,56);
		}
		sendPointerEvent(0,scanCode);	
	}

	@Override
	public void sendKeyUp(int scanCode) {
		if(!isConnected()) return;
		
		sendPointerEvent(49152,scanCode);	
		if(altPressed){
			sendPointerEvent(49152,56);
		}
		if(ctrlPressed){
			sendPointerEvent(49152,29);	
		}
	}

	
	@Override
	void onCredentialsEntered(String[] credentials) {
		
		// The array order is user, password, domain, matching the array built in startRemoting.
		settings.user = credentials[0];
		settings.password = credentials[1];
		settings.domain = credentials[2];
		connectThread = new ConnectThread(this, null);
    	connectThread.start();
		
	}


	@Override
	protected void releaseSurface() {
		// The field is read once into a local before use and cleared afterwards, so later calls
		// find no surface.
		LocalSurface srf = localSurface;
		if(srf!=null){
			srf.release();
		}
		localSurface = null;
	}
	
	@Override
	protected void stopRemoting() {
		// Running is switched off before any cancel. Without a connect thread, this first step is
		// all that happens.
		setRunning(false);
    	ConnectThread at = connectThread;
		if(at == null){ return; }
		at.cancel();
		connectThread = null;
	}



}
