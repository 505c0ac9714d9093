/*
 * Runs on its own thread to pull captured audio from the owner's recorder and push it to the
 * owner's sink until running is cleared. It shares state with AudioCapture through the owner's
 * fields: running and paused are volatile flags, and lock is the monitor waited on while paused.
 * bufferSize fixes both the array length and each read size, so acceptsFrames must have run before
 * this loop is built.
 */
package com.privitra;

import android.media.AudioRecord;
import android.os.Looper;

import java.io.IOException;

final class AudioRecordLoop implements Runnable
{
	final AudioCapture owner;
	private byte[] buffer;

	AudioRecordLoop(AudioCapture owner)
	{
		this.owner = owner;
		// Sized once at construction from the owner's bufferSize.
		buffer = new byte[owner.bufferSize];
	}

	@Override
	public final void run()
	{
        Looper.prepare();
        
        owner.running = true;
        owner.paused = false;
        
        owner.recorder.startRecording();
        
        while (owner.running)
        {
            if (owner.paused)
            {
                synchronized (owner.lock)
                {
                    try
                    {
                    	// Blocks until another thread notifies on the same lock, after which the
                    	// loop goes on to read.
                    	owner.lock.wait();
                    }
                    catch (InterruptedException e)
                    {
                    	e.printStackTrace();
                    }
                }
            }
            
            // read returns a byte count or a negative error code, and the two codes checked below
            // end the thread with an exception.
            int bytesRead = owner.recorder.read(buffer, 0, owner.bufferSize);
        
            if(bytesRead==AudioRecord.ERROR_INVALID_OPERATION)
            	throw new IllegalStateException("Invalid operation");
        	else if(bytesRead==AudioRecord.ERROR_BAD_VALUE)
        		throw new IllegalStateException("Bad value");
        	
            if(bytesRead > 0)
            {
            	try
                {
            		// A failed sink write clears running and leaves the loop, ending capture on
            		// this thread.
            		owner.sink.write(buffer, 0, bytesRead);
                }
                catch (IOException e)
                {
                	e.printStackTrace();
                	owner.running = false;
                	break;
                }
            }
        }
	}
}
