/*
 * Forwards a hardware mouse and keyboard to the remote session by running a root shell command and
 * parsing its error-stream lines. run sets running and calls processInputStream, which starts su,
 * writes inputCommand and centres the remote pointer. It then reads lines of the form "type code
 * value" until running is cleared or the stream ends. Key events become scancodes or mouse-button
 * inputs on the RdpConnection, relative motion moves the RdpView cursor, and wheel events become
 * wheel inputs at the cursor. shutdown clears running, waits briefly, then destroys the shell and
 * interrupts the thread.
 */
package com.privitra;

import rdp.client.protocol.RdpConnection;

import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class InputReader extends Thread
{
	private static final int RDP_INPUT_MOUSE = 0x8001;

	private static final int PTR_FLAGS_MOVE = 0x0800;
	private static final int MOUSE_FLAG_BUTTON1 = 0x1000;
	private static final int MOUSE_FLAG_BUTTON2 = 0x2000;
	private static final int MOUSE_FLAG_BUTTON3 = 0x4000;
	private static final int MOUSE_FLAG_WHEEL_UP = 0x0280;
	private static final int MOUSE_FLAG_WHEEL_DOWN = 0x0380;
	private static final int MOUSE_FLAG_DOWN = 0x8000;

	private static final int KBD_FLAGS_RELEASE = 0xC000;
	private static final int KBDEXT = 0x0100;

	private volatile boolean running;
	
	/**
	 * Read once, when processInputStream writes it to the shell.
	 */
	public static String inputCommand = "/system/bin/toolbox micekb";
	
	Process shell;

	private RdpView view;
	
	private RdpConnection inputSink;
	
	private int width, height;
	
	@Override
	public final void run()
	{
		running = true;
		processInputStream();
	}
	
	/**
	 * readLine blocks, so clearing running may not stop the thread. After waiting 500 ms the shell
	 * is destroyed, which ends the stream being read.
	 */
	public final void shutdown()
	{
		running = false;
		try
		{
			if (isAlive())
			{
				join(500L);
			}
			if (isAlive())
			{
				if (shell != null)
				{
					shell.destroy();
				}
				interrupt();
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	private void processInputStream()
	{
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
		
		Looper.prepare();
		
		Log.i("REMOTE", "********* native input start");
		
		try
		{
			shell = Runtime.getRuntime().exec("su");
			
			DataOutputStream dos = new DataOutputStream(shell.getOutputStream());
			
			// run the command as root
			dos.writeBytes(inputCommand + "\n");
			dos.flush();
			
			// Events are parsed from the shell's error stream, not its standard output.
			DataInputStream dis = new DataInputStream(new BufferedInputStream(shell.getErrorStream()));
			
			String line;
			
			// Move the mouse to center of the screen
			int mx = width / 2, my = height / 2;
			// With width 800 and height 600 the pointer moves to (395,295) and then to (400,300).
			inputSink.sendInput(RDP_INPUT_MOUSE, PTR_FLAGS_MOVE, mx-5, my-5);
			inputSink.sendInput(RDP_INPUT_MOUSE, PTR_FLAGS_MOVE, mx, my);
			
			view.clickAt(mx, my);
			
			while (running)
			{
				line = dis.readLine();//blocking
				if (line == null)
				{
					// the command has ended
					break;
				}
				Log.e("REMOTE_RDP", line);
				// A line such as "1 272 1" splits at its first and last spaces into type 1, code
				// 272 and value 1. A line with fewer than two spaces is logged and skipped.
				int index = line.indexOf(' ');
				int lastIndexOfSpace = line.lastIndexOf(' ');
				
				// each line: type code value
				if(index >= 0 && lastIndexOfSpace >= 0 && index < lastIndexOfSpace)
				{
					int type, code, value;
					try
					{
						type = Integer.parseInt(line.substring(0, index));
						code = Integer.parseInt(line.substring(index+1, lastIndexOfSpace));
						value = Integer.parseInt(line.substring(lastIndexOfSpace+1));
					}
					catch (NumberFormatException e)
					{
						Log.e("REMOTE_RDP", "Wrong output:" + line);
						continue;
					}
					
					switch (type)
					{
						case 1: // EV_KEY
						{
							int flags = 0;
							switch (code)
							{
								case 272: /* BTN_LEFT */
									flags = MOUSE_FLAG_BUTTON1; break;
								
								case 273: /* BTN_RIGHT */ 
									flags = MOUSE_FLAG_BUTTON2; break;
								
								case 274: /* BTN_MIDDLE */ 
									flags = MOUSE_FLAG_BUTTON3; break;
									
								default:
									// Codes below 272 are keyboard keys. Value 0 sets the release
									// flag, so a value of 2 counts as a press.
									if (code < 272)
									{
										// 1 press, 0 release
										int keyFlag = value == 0 ? KBD_FLAGS_RELEASE : 0;
										if((code & 128) != 0)
										{
											code &= ~128;
											keyFlag |= KBDEXT;
										}
										
										// Only value 1 counts as a press in the special-key
										// branches below.
										value = value == 1 ? 1 : 0;
										
										boolean handled = false;

										// The same two scancodes are sent on both press and
										// release.
										if(code == 99) // KEY_SYSRQ
										{
											
											inputSink.sendScancode(0, 0xaa);
											inputSink.sendScancode(0, 0xb7);
											
											handled = true;
										} 
										else if(code == 119) // KEY_PAUSE
										{
											// A press sends a fixed six-scancode sequence, and a
											// release sends a single release of 0x1d.
											if(value==1)
											{
												inputSink.sendScancode(0, 0xe1);
												inputSink.sendScancode(0, 0x1d);
												inputSink.sendScancode(0, 0x45);
												inputSink.sendScancode(0, 0xe1);
												inputSink.sendScancode(0, 0x9d);
												inputSink.sendScancode(0, 0xc5);
											}
											else
											{
												inputSink.sendScancode(KBD_FLAGS_RELEASE, 0x1d);
											}
											
											handled = true;
										} 
										else if (code == 125 /* KEY_LEFTMETA */ 
												 ||
												 code == 126 /* KEY_RIGHTMETA */
												)
										{
											// A press sends scancodes 29 then 1, and a release
											// releases them in reverse order.
											if (value == 1)
											{
												// ctrl+escape
												inputSink.sendScancode(0, 29);
												inputSink.sendScancode(0, 1);
											}
											else
											{
												inputSink.sendScancode(KBD_FLAGS_RELEASE, 1);
												inputSink.sendScancode(KBD_FLAGS_RELEASE, 29);
											}
											handled = true;
										}

										if (!handled)
										{
											// Codes not listed pass through unchanged as
											// scancodes.
											int keyCode = code;
											switch(code)
											{
												case 70: keyCode = 70; break;
												case 96: keyCode = 28; break; // KEY_KPENTER
												case 97: keyCode = 29; break; // KEY_RIGHTCTRL
												case 102: keyCode = 199; break; // KEY_HOME
												case 103: keyCode = 200; break; // KEY_UP
												case 104: keyCode = 201; break; // KEY_PAGEUP
												case 105: keyCode = 203; break; // KEY_LEFT
												case 106: keyCode = 205; break; // KEY_RIGHT
												case 107: keyCode = 207; break; // KEY_END
												case 108: keyCode = 208; break; // KEY_DOWN
												case 109: keyCode = 209; break; // KEY_PAGEDOWN
												case 110: keyCode = 210; break; // KEY_INSERT
												case 111: keyCode = 211; break; // KEY_DELETE
												case 125: // KEY_LEFTMETA
												case 126: keyCode = 219; break; // KEY_RIGHTMETA
												case 127: keyCode = 221; break; // KEY_COMPOSE
											}
											
											inputSink.sendScancode(keyFlag, keyCode);
										}
									}
									break;
							}
							
							// Mouse button event
							if (flags != 0)
							{
								// Value 1 adds the down flag. Any other value is a release, which
								// first tells the view its gesture finished. Both are sent at the
								// cursor position.
								if (value == 1)
								{
									flags |= MOUSE_FLAG_DOWN;
								} 
								else
								{
									view.onGestureFinished();
								}
								
								inputSink.sendInput(RDP_INPUT_MOUSE, flags, view.getCursorScreenX(), view.getCursorScreenY());
							}
							
							break;
						}
						
						case 2: // EV_REL
						{
							switch (code)
							{
								case 0: // REL_X
									view.moveCursorBy(value, 0);
									break;
								
								case 1: // REL_Y
									view.moveCursorBy(0, value);
									break;
								
								case 8: // REL_WHEEL
									// A positive value scrolls up and zero or negative scrolls
									// down, and both carry the down flag.
									int f = (value > 0 ? MOUSE_FLAG_WHEEL_UP : MOUSE_FLAG_WHEEL_DOWN) | MOUSE_FLAG_DOWN;
									inputSink.sendInput(RDP_INPUT_MOUSE, f, view.getCursorScreenX(), view.getCursorScreenY());
									break;
							}
							
							break;
						}
					}
				} 
				else
				{
					Log.e("REMOTE_RDP", "Wrong output:" + line);
				}
			}
			
			// The streams are closed only when the loop ends normally, while the finally block
			// destroys the shell in every case.
			dos.close();
			dis.close();
			
		}
		catch (IOException e )
		{
			e.printStackTrace();
		}
		finally
		{
			if (shell != null)
			{
				shell.destroy();
			}
		}
	}
}
