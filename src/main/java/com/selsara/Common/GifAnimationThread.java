/*
 * Plays a GIF file on its own thread: run reads the file into memory, decodes it as a Movie and
 * keeps drawing the frame for the elapsed time into the static bitmap currentFrame. After each
 * frame it posts an empty message with the given what code to the handler. Setting stopRequested
 * ends the loop, after which currentFrame is cleared and the stream closed. Since currentFrame and
 * frameLock are static, all instances share them.
 */
package com.selsara.Common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifAnimationThread  extends Thread
{

	public volatile boolean stopRequested = false;
	String filePath;
	private Movie movie;
	Handler handler;
	public static Bitmap currentFrame; 
	int messageWhat;
	
	public GifAnimationThread( Context c, String gifFilePath, Handler h, int msgWhat  )
	{
		this.filePath = gifFilePath;
		this.handler = h;
		this.messageWhat = msgWhat;
	}
	
	/**
	 * Reads until end of stream; a read error just ends the loop, so the result holds the bytes
	 * read before it.
	 */
	private static byte[] readFully(InputStream stream)
	{
		ByteArrayOutputStream bo = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[1024];
		while (true)
		{
			try
			{
				int read = stream.read(buffer);
				if (read < 0) 
				{
					break;
				}
				bo.write(buffer,0,read);
			} catch (IOException e) {
				break;
			}
		}
		return bo.toByteArray();
	}
	
	
	private long startTime;
	Canvas canvas;
	private int movieDuration;
	private InputStream stream;
	@Override
	public void run()
	{
		stopRequested = false;
		currentFrame = null;
		byte[] bytes;

		try 
		{
			stream = new FileInputStream(new File( filePath));
			bytes = GifAnimationThread.readFully(stream);
			movie = Movie.decodeByteArray(bytes, 0, bytes.length);
			startTime = 0;
			try
			{
			// Also fails if decoding returned null, since movie.width() then throws; the thread
			// then returns without drawing.
			currentFrame = Bitmap.createBitmap(movie.width(),movie.height(), Bitmap.Config.ARGB_8888 );
			}
			catch ( Throwable t )
			{
				System.gc();
				System.gc();
				stream.close();
				return;
			}
			canvas = new Canvas(  currentFrame  );
		} 
		catch (Exception x)
		{  return; }
		
	   
	   
	   while(!stopRequested && movie != null )
	   {
		    
			long now = SystemClock.uptimeMillis();
			if (startTime == 0)
				startTime = (int)now;
		    if (movie != null) 
		    {
				synchronized (frameLock) 
				{
					movieDuration = movie.duration();
					if (movieDuration == 0) 
					{
						movieDuration = 1000;
					}
				    // With a 1000 ms duration and 2500 ms elapsed, relTime is 500, so playback
				    // loops.
				    int relTime = (int)((now - startTime) % movieDuration);
				    movie.setTime(relTime);
				    movie.draw(canvas, 0, 0);
				}
				// Removing pending messages first keeps at most one redraw request queued.
				handler.removeMessages(messageWhat);
				handler.sendEmptyMessage(messageWhat);
            }
		    try 
		    {
				// A 1000 ms movie sleeps 10 ms per frame; below 100 ms the sleep is zero.
				Thread.sleep(movieDuration/100);
			} 
		    catch (InterruptedException e) 
			{
			}
	   }
	   Log.d("selsara","====== END OF AnimatedGIFViewerThread =====");
	   try 
	   {
		   Thread.sleep(100);
	   } 
	   catch ( InterruptedException e)
	   {}
	   currentFrame = null;
	   try 
	   {
	    if ( stream != null )
	    {
		stream.close();
		stream = null;
	    }
	   } 
	   catch ( IOException e)
	   {
	   }
	}
	static Object frameLock = new Object();

	
}
