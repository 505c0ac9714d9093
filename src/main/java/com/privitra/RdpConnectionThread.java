/*
 * Runs one RDP session on its own thread. It wires the settings to the view's cache and surface,
 * and registers clipboard, audio, drive, remote-app and dynamic channels once on a single
 * ChannelHub. It then loops, building an RdpConnection and connecting. After each connect it
 * starts an input event thread and reads status until the session ends, then uses the error, the
 * attempt count and the reconnect preference to decide whether to pause and retry. shutdown and
 * redirect, called from other threads, steer both loops through the volatile flags and by closing
 * view.connection; the finally block closes the hub, disposes the view and finishes the activity.
 */
package com.privitra;

import rdp.client.channel.ChannelHub;
import rdp.client.channel.RailChannel;
import rdp.client.channel.FileChannel;
import app.fs.local.FileEntry;
import app.fs.local.LocalFileSystem;
import app.input.AudioInput;
import app.input.DynamicVirtualChannel;
import app.input.InputChannel;
import rdp.client.protocol.RdpConnection;
import rdp.client.protocol.RdpException;
import com.privitra.common.util.ResourceIds;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Thread which connects to the RDP server, reconnects on failure and
 * reads the session status until it is disconnected
 */
final class RdpConnectionThread extends Thread {
	RdpConnectionThread(RdpView view) {
		this.view = view;
	}
	
	/**
	 * Also read by TouchRemotingListener to get the view's size.
	 */
	final RdpView view;
	/**
	 * Cleared by shutdown so both loops stop, and set again before each status read loop.
	 */
	private volatile boolean running;
	/**
	 * Set by redirect. It keeps the outer loop running past the attempt limit, and it makes the
	 * read loop stop quietly when the closed connection throws.
	 */
	private volatile boolean restartRequested;

	/**
	 * Switches between the two standard ports and reconnects once on a fresh RdpConnection over
	 * the same hub: 3389 becomes 3390, while 3390 or any other port becomes 3389, so 4000 becomes
	 * 3389. It returns false without trying when there is no connection to replace. On any failure
	 * it restores the old port and returns false, so the caller falls back to its usual error
	 * handling.
	 */
	private boolean tryAlternatePort(ChannelHub channelHub) {
		// If we encounter a connection error, try using the alternate port
		boolean connected = false;
		
		if (view.connection == null)
			return false;		
		
		Log.i("REMOTE","RDP try another port");
		int normalPort = 3389;
		int altPort = 3390;
		int port = view.rdpSettings.port;
		view.rdpSettings.port = port == normalPort ? altPort : normalPort;
		
		try {
			view.connection.close();
			view.connection = null;
			
			view.connection = new RdpConnection(channelHub, view.rdpSettings);
			view.connection.connect(view.rdpSettings.desktopWidth, view.rdpSettings.host,
					view.rdpSettings.desktopHeight, view.rdpSettings.colourDepth, view.rdpSettings.username, view.rdpSettings.password);
			// On success it marks the view connected just as the main loop does, so the caller can
			// continue straight into the session code.
			view.setConnected(true);
			view.callback.onConnected();
			connected = true;
		} catch (Throwable e) {
			view.rdpSettings.port = port; // revert the port
			e.printStackTrace();	
		}
		
		return connected;
	}

	public final void run() {
	
		// A one-element array lets readStatus report a flag back; an EOFException counts as final
		// only when this flag is set.
		boolean[] eofCalledRef = new boolean[1];

		// Looper.prepare lets code running on this thread create Android Handlers.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
		Looper.prepare();
		RdpView.debugLog.info("starting rdp ...");
		view.rdpSettings.cancelled = false;
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(view.getContext());
		
		// A null or empty host falls back to localhost.
		if (view.rdpSettings.host == null || view.rdpSettings.host.length() == 0) {
			view.rdpSettings.host = "localhost"; //$NON-NLS-1$
		}	
		RdpView.debugLog.info("host:" + view.rdpSettings.host); //$NON-NLS-1$
		view.rdpSettings.bitmapHandler = view.fileCache;
		
		view.rdpSettings.clientCallbacks = view.remoteSurface;
		view.rdpSettings.connectFlags =  0;
		
		// All channels are registered here once, and the same hub is handed to every RdpConnection
		// built by the retry loop below.
		ChannelHub channelHub = new ChannelHub();		
		// A failure while adding these channels is shown as a text message, and the connection
		// attempt still goes ahead.
		try {			
			if (view.rdpSettings.redirectClipboard){
				ClipboardChannel clipboardChannel = 
						new ClipboardChannel(view.getContext());
				
			    channelHub.addChannel(clipboardChannel);
			}
			
	        // add other VCs
			if (this.view.rdpSettings.audioMode == 0 &&
					AudioPlayer.isSupported()) {
				view.rdpSettings.audioOutputFactory = new ProtocolFactory();
				InputFilter filter = new InputFilter(view.rdpSettings.audioOutputFactory, 
						view.rdpSettings.soundFormatIndex);
				filter.enabled = this.view.scaleToFit;
			       
			    channelHub.addChannel(filter);
			}
	       
			if (this.view.rdpSettings.redirectDrives) {
				File sdcard = RdpView.getExternalStorage();
				
				// Drive redirection is skipped without a message when there is no external storage
				// directory or it does not exist.
				if (sdcard != null && sdcard.exists()) {
					FileEntry entry = new FileEntry(sdcard.getAbsolutePath());
					entry.displayName = "Storage";
					entry.setDeviceName("Android Device");
					entry.setVolumeId(1234);
					new StatFs(entry.getPath());
					
					view.rdpSettings.driveRedirects = new FileEntry[]{entry};
					
					LocalFileSystem fileSystem = 
							new LocalFileSystem(view.rdpSettings.host);
					fileSystem.setEntries(view.rdpSettings.driveRedirects);
					FileChannel fileChannel = new FileChannel(fileSystem);
					channelHub.addChannel(fileChannel);
				}
			}
		} catch (Throwable e){
			e.printStackTrace();
			view.sendTextMessage(RdpView.describeError(e), false);
		}
		
		
		if (this.view.rdpSettings.remoteAppMode) {
			RailChannel displayChannel = 
					new RailChannel(view.rdpSettings.remoteAppProgram, 
							this.view.rdpSettings.remoteAppCmdLine,
							this.view.rdpSettings.shellWorkingDirectory);
			
			// Sizes the remote-app display to the physical screen, turned to match the content's
			// orientation. For example, a 1080x1920 screen with 1900x1000 (landscape) content
			// gives 1920x1080. Without screenSize the content size is used as is.
			int width = view.screenSize==null ? view.contentWidth : 
				(view.contentWidth > view.contentHeight ? Math.max(view.screenSize.x, 
						view.screenSize.y) : 
				Math.min(view.screenSize.x, view.screenSize.y));
			int height = view.screenSize==null ? view.contentHeight :
			     (view.contentWidth > view.contentHeight ? Math.min(view.screenSize.x, 
			    		 view.screenSize.y) :
				Math.max(view.screenSize.x, view.screenSize.y));
			displayChannel.setSize(width, height);
			
			channelHub.addChannel(displayChannel);
			view.remoteSurface.setListener(displayChannel);
			view.setScrolling(false);
		}
		
		// Touch remoting defaults to on. It shares one dynamic virtual channel with remote audio
		// recording, and that channel is added only if at least one of them is wanted.
		boolean touchRemotingEnabled = pref.getBoolean("touchremoting_pref", true);
		
		// load virtual channels
		if (touchRemotingEnabled || view.rdpSettings.remoteAudioRecording) {			
			DynamicVirtualChannel drdynvcChannel = new DynamicVirtualChannel();
			
			if (this.view.rdpSettings.remoteAudioRecording) {
				AudioCapture audioCapture = new AudioCapture();
				AudioInput audioInput = new AudioInput(audioCapture);
				drdynvcChannel.addChannel(audioInput);
			}
			
			if (touchRemotingEnabled) {
				InputChannel inputChannel = new InputChannel();
				
				inputChannel.setListener(new TouchRemotingListener(this));
				
				// The view's touch handler sends its input through this channel.
				view.touchHandler = new MultiTouchHandler(inputChannel);
				
				drdynvcChannel.addChannel(inputChannel);
			}
			
			channelHub.addChannel(drdynvcChannel);
		}
		
		boolean reconnect = pref.getBoolean("reconnect_pref", false);

		// Both preferences are stored as strings and are parsed here.
		int retryTimes = Integer.parseInt(pref.getString("reconn_times_pref", "1"));
		int retryIntervalSecs = Integer.parseInt(pref.getString("reconn_every_pref", "10"));
		
		int MIN_TIMES = 2;
		// Sets the number of attempts, never fewer than two: the default "1" gives 2, "3" gives 4,
		// and "0" still gives 2.
		int maxTimes = Math.max(retryTimes + 1, MIN_TIMES);
		int seconds = retryIntervalSecs;
		int times = 0;
		boolean last = false;
		
		this.running = true;
		
		Log.i("REMOTE", "RDP connecting to " + this.view.rdpSettings.host);
		try {
			// A pending restart keeps the loop going even after the limit is reached or running
			// has been cleared.
			while ((times < maxTimes && running) || restartRequested) {
				// last marks the final attempt. With reconnect off every attempt is final, so the
				// first failure ends the session.
				last = (times == (maxTimes - 1)) || !reconnect;
				// Each attempt gets a fresh RdpConnection over the same hub.
				this.view.connection = new RdpConnection(channelHub, view.rdpSettings);
				try {	
					this.view.connection.connect(view.rdpSettings.desktopWidth, view.rdpSettings.host, view.rdpSettings.desktopHeight,
							view.rdpSettings.colourDepth, view.rdpSettings.username, view.rdpSettings.password);
					
					view.setConnected(true);
					
					view.callback.onConnected();
					
					// ok, we are connected
				} catch (Throwable err) {
					// Known causes map to string resources: an unknown host, a refused or
					// timed-out connection, and otherwise the server's error info in hex, so 0x10
					// looks up server_10.
					int errorId = 0;
					if(err instanceof UnknownHostException)
						errorId = ResourceIds.getId(view.remoteActivity, "string", "invalidhost"); //$NON-NLS-1$ //$NON-NLS-2$					
					else if (err instanceof ConnectException || 
							err instanceof SocketTimeoutException)
						errorId = ResourceIds.getId(view.remoteActivity, "string", "conntimeout"); //$NON-NLS-1$ //$NON-NLS-2$
					else if (view.connection != null) // the error info the server set while connecting (licensing)
						errorId = ResourceIds.getId(view.remoteActivity, "string", "server_" + Integer.toString(view.connection.getErrorInfo(), 16));
					
					// When a resource is found, its message is shown, and then either the attempt
					// is retried after the pause or the loop ends.
					if (errorId > 0){
						view.sendKeyMessage(errorId, last);
						if(this.view.connection!=null){
							this.view.connection.close();
							this.view.connection = null;
						}					
						if(!last) {
							pauseMillis(seconds * 1000);
							times++;
							continue;
						}
						else
							break;
					}
					else
					{
						err.printStackTrace();					
						
						// Socket errors that got no mapped message get one try on the other port.
						// If that reconnects, control falls through to the session code below.
						boolean portError = (err instanceof SocketException || err instanceof SocketTimeoutException);            
			            
						Log.e("REMOTE", "RDP portError:" + portError + " class:" + err.getClass().getName());
			            
						boolean repaired = false;
						if (portError) {
							repaired = tryAlternatePort(channelHub);
						}
			            
						if (!repaired) {
							// disconnect
							if (last) {
								// On the final attempt the view is disposed before the message is
								// sent. The return below still runs the finally block.
								view.dispose();
							}
							
							final String description = RdpView.describeError(err);
							
							view.sendTextMessage(last ? description : (description + "\n\n Reconnecting...."), last);
							
							if(this.view.connection!=null){
								this.view.connection.close();
								this.view.connection = null;
							}
							
							if(!last) {
								pauseMillis(seconds * 1000);
								times++;
								continue;
							}
							else
								return;
						}
					}
				}
				
				RdpView.debugLog.info("Connection successful"); //$NON-NLS-1$
				
				if (view.rdpSettings.tlsMode == 1) {
					view.sendTextMessage("We are using TLS(SSL) encryption on this connection.", false);
				}
					
				// A new input event thread is started for each connected session.
				view.eventQueue = new InputEventThread(view);
				view.eventQueue.start();
				
				int exitStatus = 0;
				// After a redirect the old picture is cleared to the dark background.
				if (restartRequested)
					view.bitmap.eraseColor(view.getResources().getColor(android.R.color.background_dark));
				
				restartRequested = false;
				this.running = true;
				while (this.running) { // loop readStatus
					try {
						// readStatus returns 0 while the session goes on and a positive reason
						// code when the server disconnects.
						if ((exitStatus = this.view.connection.readStatus(eofCalledRef)) == 0)
							continue;

						if (exitStatus > 0) {
							// The reason is looked up as a server_ resource in hex. A code of 11
							// or less, or reconnect being off, makes this the final round.
							int resId = ResourceIds.getId(this.view.remoteActivity, "string", //$NON-NLS-1$
									"server_" + Integer.toString(exitStatus, 16)); //$NON-NLS-1$
							this.running = false;
							String errorMessage = "Disconnected, reason:" + exitStatus; //$NON-NLS-1$
							RdpView.debugLog.error(errorMessage);
							if (exitStatus <= 11 || !reconnect)
								last = true;
							
							if (!last)
								errorMessage += "\n\n Reconnecting...";
							
							if (resId > 0){
								view.sendKeyMessage(resId, last);
							}
							else
								view.sendTextMessage(errorMessage, last);
							break;
						}
					} catch (RdpException rdpException) {
						exitStatus = -1;
						if(this.view.connection!=null){
							this.view.connection.close();
						}
						break;
					} catch (Throwable e) {
						// A restart closed the connection on purpose, so this error is dropped.
						if (restartRequested){
							break;
						}
						
						e.printStackTrace();
						// An end of stream with the flag set, or a shutdown that cleared running,
						// ends the session for good.
						if ((e instanceof EOFException) && 
								eofCalledRef[0] == true) {
							this.running = false;
							last = true;
							break;
						} else if (!this.running) {
							last = true;
							break;
						} else {							
							if(this.view.connection!=null){
								this.view.connection.close();
								this.view.connection = null;
							}
							
							// The error is shown only while the view still counts as connected, so
							// it is reported once.
							if(view.isConnected()){
								view.setConnected(false);
								
								final String description = RdpView.describeError(e);
								
								view.sendTextMessage(last ? description : (description + "\n\n Reconnecting...."), last);
							}
							break;
						}
					}
				}				
								
				if (!restartRequested){   
    				if (exitStatus == -1) {
    					// We were redirected
    					view.sendTextMessage("You are redirecting to exist session on " + view.rdpSettings.host, false);
					} else if (!last) {
						if(this.view.connection!=null){
							this.view.connection.close();
						} 
						
						pauseMillis(seconds * 1000);
					} else
						break;// exit while	
				}					
					
				// Each session uses up one attempt, whether it connected or not.
				times++;
			}
		} finally {
			channelHub.close(); // the channels outlive each connection on the hub, and end here with the session
			view.dispose();
			view.remoteActivity.finish();
		}
	}

	/**
	 * An interrupt, such as the one from shutdown, just ends the pause early, and the caller
	 * carries on.
	 */
	private static void pauseMillis(long milliseconds) {
		try {
			sleep(milliseconds);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Destroy everything and stop the thread
	 */
	public final void shutdown() {
		// Stops the input threads first. It then clears running so both loops end, waits up to 500
		// ms for this thread and interrupts it if it is still alive, and finally closes the
		// connection and disposes the view.
		if (this.view.eventQueue != null) {
			this.view.eventQueue.stopThread();
		}
		
		if (this.view.remoteInput != null) {
			this.view.remoteInput.shutdown();
		}
		
		this.running = false;
		RdpView.debugLog.info("exit...");
		try {
			if (this.isAlive())
				this.join(500);
			if (this.isAlive())
				this.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (this.view.connection != null) {
			this.view.connection.close();
			this.view.connection = null;
		}

		this.view.dispose();
		
		try {
			Runtime.getRuntime().gc();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Restart the connection. 
	 * @param redirectId
	 * @param cookie
	 */
	public final void redirect(int redirectId, int cookie) {
		// restartRequested keeps the outer loop going. The two arguments are written into the
		// settings fields that the next connect call passes as width and height, and closing the
		// connection makes the blocked status read fail so the read loop exits.
		this.restartRequested = true;
		this.view.rdpSettings.desktopWidth = redirectId;
		this.view.rdpSettings.desktopHeight = cookie;
		
		if (this.view.connection != null) {
			this.view.connection.close();			
		}
	}
}
