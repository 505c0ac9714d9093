/*
 * Captures microphone PCM audio and passes it to a byte sink. configure must run first to set the
 * sample rate, channel count and 16-bit depth. acceptsFrames then sizes the read chunk and builds
 * the AudioRecord from those values. startRecording starts an AudioRecordLoop thread that reads
 * chunks into the sink, and close stops that thread and frees the recorder. The running, paused,
 * bufferSize, sink, recorder and lock fields are package-visible because the loop reads them
 * directly.
 */
package com.privitra;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import app.input.Transport;
import rdp.model.ByteSink;

public final class AudioCapture extends Transport
{
  private int frames;
  private Thread recordThread;
  
  private int sampleRate;
  private int channels;
  private int bitsPerSample;

  volatile boolean paused;
  volatile boolean running;
  
  int bufferSize;
  
  ByteSink sink;
  AudioRecord recorder;
  
  Object lock = new Object();
  
  @Override
  public final boolean acceptsFrames(int frames)
  {
	  boolean result = true;
	  this.frames = frames;
      
      int audioChannels, bitsPerSample;
      if (channels == 1)
      {
    	  audioChannels = AudioFormat.CHANNEL_CONFIGURATION_MONO;
      } 
      else
      {
    	  audioChannels = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
      }
      
      if(this.bitsPerSample == 16)
    	  bitsPerSample = AudioFormat.ENCODING_PCM_16BIT;
      else
    	  bitsPerSample = AudioFormat.ENCODING_PCM_8BIT;
      
      int minBufSize = AudioRecord.getMinBufferSize(sampleRate, audioChannels, bitsPerSample);
      // One read chunk in bytes: 1024 frames at 2 bytes per sample and 2 channels gives 4096
      // bytes. It becomes bufferSize, which is both the loop's array length and its read size.
      int bytesReq = (this.frames) * (this.bitsPerSample / 8) * channels;
      Log.d("REMOTE", "min Buffer Size=" + minBufSize + " asked=" + bytesReq);
      
      // A non-positive minimum means the platform rejects this rate, channel and encoding
      // combination, so no recorder is built and false is returned.
      if (minBufSize <= 0)
      {
    	  result = false;
      }
      else
      {
          // The recorder's internal buffer is twelve times the platform minimum, whatever bytesReq
          // is.
          recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 
        		  					 sampleRate, 
        		  					 audioChannels, 
        		  					 bitsPerSample, 
        		  					 minBufSize*12);
    	  
          bufferSize = bytesReq;
      }
      
      return result;
  }

  @Override
  public final void startRecording()
  {
      Runnable ilt = new AudioRecordLoop(this);
      recordThread = new Thread(ilt);
      recordThread.start();
  }

  @Override
  public final void setSink(ByteSink sink)
  {
      this.sink = sink;
  }

  @Override
  public final void close()
  {
	  // Clearing running first lets the loop end after its current read, and join waits for that
	  // thread before release frees the recorder.
	  running = false;
      if (recorder != null)
      {
          recorder.stop();
          
          if(recordThread != null)
          {
              try
              {
            	  recordThread.join();
              }
              catch (InterruptedException e)
              {
                	e.printStackTrace();
              }
          }
          recorder.release();
      }
      
  }
  
  @Override
  public final void configure(int sampleRate, int channels)
  {
      this.sampleRate = sampleRate;
      this.channels = channels;
      // Depth is set to 16 here, so acceptsFrames picks 16-bit PCM and counts 2 bytes per sample.
      this.bitsPerSample = 16;
  }
}
