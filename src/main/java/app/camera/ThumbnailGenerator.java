/*
 * Background thread that brings a thumbnail folder in line with a source folder. It first deletes
 * thumbnails whose source file is gone, then writes a 200x200 JPEG, under the same file name, for
 * each source that lacks one, in descending name order. stopGenerating clears the static running
 * flag, which both loops check on each step.
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ThumbnailGenerator extends Thread {
	String sourceDir, thumbDir;
	/**
	 * Volatile so the worker thread sees a stop request made from another thread.
	 */
	static volatile boolean running = false;
	static ThumbnailGenerator instance = null;
	
	public ThumbnailGenerator(String sourcePath, String destPath) {
		sourceDir = sourcePath;
		thumbDir = destPath;
	}
	
	public static void startGenerating(String sourcePath, String destPath) {
		instance = new ThumbnailGenerator(sourcePath, destPath);
		instance.start();
	}
	
	public static void stopGenerating() {
		if (instance != null) {
			running = false;
			instance = null;
		}
	}
	
	/**
	 * Returns true when a thumbnail was written or the name is empty. Returns false when the
	 * source is empty, which also deletes it, or when it cannot be decoded or the thumbnail cannot
	 * be written.
	 */
	public static boolean makeThumbnail(String file_name, String sourceDir, String thumbDir) {
			Bitmap bmp;
			
			if (file_name.isEmpty())
				return true;
			
			if (file_name.length() < 1)
				return true;
			
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				File file = new File(sourceDir+"/" + file_name);
				
				if (file.length() == 0) {
					file.delete();
					return false;
				}
				
				// This pass reads only the image size and allocates no pixels, so the sample size
				// can be chosen before the full decode.
				options.inJustDecodeBounds = true;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				
				try {
					BitmapFactory.decodeFile(sourceDir+"/" + file_name, options);
					
					BitmapFactory.Options options2 =  new BitmapFactory.Options();
					options2.inJustDecodeBounds = false;
					// For example, a 4000-pixel-wide image asks for 40, which the decoder rounds
					// down to 32, giving 125 pixels across. Images under 200 wide give 0 or 1,
					// which means no subsampling.
					options2.inSampleSize = options.outWidth/100;
					
					bmp = BitmapFactory.decodeFile(sourceDir+"/" + file_name, options2);
				} catch (Throwable e) {
					System.gc();
					System.gc();
					return false;
				}
				
				if (bmp == null)
					return false;
			}
			catch (Exception e) {
				System.gc();
				System.gc();
				return false;
			}

			// Scales the image to cover 200x200 and crops the center, so non-square sources lose
			// their edges.
			Bitmap thumbImage = ThumbnailUtils.extractThumbnail(bmp, 200, 200);
			File thumbFile = new File(thumbDir+"/" + file_name);
			try (FileOutputStream out = new FileOutputStream(thumbFile)) {
				thumbImage.compress(Bitmap.CompressFormat.JPEG, 80, out);
			    out.flush();
			} catch (Exception e) {
			    return false;
			}
			
			return true;
	}

	@Override
	public void run() {
		String[] fileNames;
		ArrayList<String> filesAL = new ArrayList<String>();
		String[] thumbNames;
		ArrayList<String> thumbsAL = new ArrayList<String>();
		
		running = true;
		
		try {
			File dir = new File(sourceDir);
			if (!dir.exists())
				return;
			fileNames = dir.list();
			
			if(fileNames == null)
				return;
			
			if (fileNames.length < 1)
				return;
			
			filesAL = new ArrayList<String>(Arrays.asList(fileNames));
			
			dir = new File(thumbDir);
			if (!dir.exists())
				return;
			thumbNames = dir.list();

			if(thumbNames == null)
				return;
		} catch (Exception e) {
			return;
		}
			
		// Thumbnails that still have a source go into thumbsAL; the rest are deleted, except
		// .nomedia.
		for (String name : thumbNames) {
			if (!running)
				break;
			if (filesAL.indexOf(name) > -1) {
				thumbsAL.add(name);
			}
			else {
				if (!name.equalsIgnoreCase(".nomedia")) {
					if (name.isEmpty() == false) { 
						File file = new File(thumbDir+"/" + name);
						file.delete();
					}
				}
			}
		}
		
		// Sort file names in descending order
		Arrays.sort(fileNames, new Comparator() {
			int reverse(String str, String other) {
				return str.compareTo(other) * -1;
			}

			public int compare(Object es, Object et) {
				return reverse((String) es, (String) et);
			}
		});
		
		// Names starting with a dot are skipped.
		for(String fname : fileNames) {
			if (!running)
				break;
			if (!fname.startsWith(".") && thumbsAL.indexOf(fname) < 0) {
				if (makeThumbnail(fname, sourceDir, thumbDir)) {
					Log.d("PhotoApp", "Make thumbnail = "+fname);
					thumbsAL.add(fname);
				}
			}
		}
	}
}
