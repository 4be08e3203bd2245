package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Wraps an ImageView to enable pinch-zoom. To use it, create your ImageView as usual, and construct a ZoomImageViewer around it
 */
public class ZoomImageViewer {
	int imageWidth, imageHeight; // Original bitmap size as source image (width and height)
	float offsetX, offsetY; // Top left corner (in view coordinates)
	int pinchDistance; // Used for tracking pinch zoom
	private ImageView imageView;	
	Handler zoomHandler = null, tapHandler = null, flingHandler = null;
	int zoomMsg = -1, tapMsg = -1, flingPrevMsg = -1, flingNextMsg = -1, flingUpMsg = -1, flingDownMsg = -1;
	private GestureDetector gestureDetector;
    boolean fitToView = true;
    float fitScale = 1.0f, minScale = 1.0f, maxScale = 2.0f, baseScale = 1.0f;
    float pinchBaseScale = 1.0f, pinchCenterX, pinchCenterY, scale = 1.0f, aspectRatio = 1.0f;
    
	/**
	 * Time of the last tap, used to detect a double tap
	 */
	static long lastTapTime = 0;

	/**
	 * The touch listener that we need to install into the image view
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		            // Fallback when minScale is 0. It picks the scale at which the image covers
		            // the view both ways. For example, a 1000x500 image in a 500x500 view tries
		            // 0.5, gets a height of 250, which is less than 500, and uses 1.0.
		            if (minScale == 0) { // Haven't yet calculated values
		                float scalex = imageView.getWidth() / (float) imageWidth;
		                minScale = scalex;
		                if (imageHeight * scalex < imageView.getHeight()) {
		                    minScale = (float) imageView.getHeight() / (float) imageHeight;
		                }
		                scale = minScale;
		                pinchBaseScale = minScale;
		            }

		            // The detector sees the event first so flings are caught. handleTouch then
		            // pans or zooms. Events for other views are not consumed.
		            if (v.getId() == imageView.getId()) {
		               	gestureDetector.onTouchEvent(event);
		        		handleTouch(event);
		                return true;
		            } else {
		                return false;
		            }
		        }
		    };
	
	private class FlingListener extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (flingHandler == null)
				return false;
			float h_offset = offsetX;
			float v_offset = offsetY;
			float width = imageWidth * scale;
			float height = imageHeight * scale;
			boolean handled = false;
	        
	        // A fling must travel more than 80 px at over 2000 px/s on its axis. The image edge on
	        // that side must already be at or inside the view edge. Only the first matching
	        // direction is sent.
	        if (e1.getX() - e2.getX() > 80 && Math.abs(velocityX) > 2000 && (int)(h_offset + width) <= imageView.getWidth()) {
	            flingHandler.sendEmptyMessage(flingNextMsg);
	            handled = true;
	        } else if (e2.getX() - e1.getX() > 80 && Math.abs(velocityX) > 2000 && (int) h_offset >= 0) {
	            flingHandler.sendEmptyMessage(flingPrevMsg);
	            handled = true;
	        } else if (e1.getY() - e2.getY() > 80 && Math.abs(velocityY) > 2000 && (int)(v_offset + height) <= imageView.getHeight()) {
	        	flingHandler.sendEmptyMessage(flingUpMsg);
	            handled = true;
	        } else if (e2.getY() - e1.getY() > 80 && Math.abs(velocityY) > 2000 && (int) v_offset >= 0) {
	        	flingHandler.sendEmptyMessage(flingDownMsg);
	            handled = true;
	        }
	        
			return handled;
	    }
	}
	
	/**
	 * Creates a new ZoomImageViewer. Make sure to call setBitmap
	 * after creating it
	 * @param imageView The image view to attach to
	 */
	public ZoomImageViewer(Context context, ImageView imageView) {
		if (imageView == null) {
			Log.d("PhotoApp","NULL imgViewer Object.");
		}
		this.imageView = imageView;
		this.imageView.setScaleType(ImageView.ScaleType.MATRIX);
		this.imageView.setOnTouchListener(this.touchListener);
		gestureDetector = new GestureDetector(context, new FlingListener());
	}

	private Bitmap bitmap; // The bitmap with which we were called
	private boolean skipNextMove = false;

	private float lastTouchX;
	private float lastTouchY;

	/** Ensure we don't get too far to one side, and pad the edges */
	private void clampOffsets() {
		float scale = this.scale;

		float h_offset = this.offsetX;

		float v_offset = this.offsetY;

		// Clamp so we don't push the image off screen
		float width = this.imageWidth * scale;
		float height = this.imageHeight * scale ;
		float right = h_offset + width;
        float bottom = v_offset + height;
		
		// When fitToView is set, the image must cover the view, so each edge is pinned to leave no
		// gap. Otherwise a dimension smaller than the view is centered. For example, width 400 in
		// a 600 view gives offsetX 100.
		if (fitToView) {
			if (h_offset > 0)
				offsetX = 0;
			if (right < imageView.getWidth())
				offsetX = imageView.getWidth() - width;
			if (v_offset > 0)
				offsetY = 0;
			if (bottom < imageView.getHeight())
				offsetY = imageView.getHeight() - height;
        }
        else {
        	if (width < imageView.getWidth())
        		offsetX = (imageView.getWidth() - width) / 2;
        	else {
        		if (h_offset > 0)
        			offsetX = 0;
        		if (right < imageView.getWidth())
        			offsetX = imageView.getWidth() - width;
        	}
        	if (height < imageView.getHeight())
        		offsetY = (imageView.getHeight() - height) / 2;
        	else {
        		if (v_offset > 0)
        			offsetY = 0;
                if (bottom < imageView.getHeight())
                	offsetY = imageView.getHeight() - height;
        	}
        }
	}
	
	/**
	 * Clears the image, freeing memory, and make sure you call
	 * whenever you no longer need the image view, just to make sure
	 */
	public void clearImage() {
		this.imageView.setImageBitmap(null);
		this.bitmap = null;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		try {
			this.imageView.setImageBitmap(bitmap);
		}
		catch (Exception e) {
		}
	}
	
	public void setBitmapCentered(Bitmap bitmap, int scaleMode, int now_zoom, int downZoom, int upZoom) {
		setBitmapScaled(bitmap, scaleMode, now_zoom, downZoom, upZoom, true);
	}
	
	/**
	 * Once you've created the image view, call this to set the
	 * bitmap.
	 */
	public void setBitmapScaled(Bitmap bitmap, int scaleMode, int now_zoom, int downZoom, int upZoom, boolean centered) {
		if (bitmap == null || bitmap.getHeight() < 0 || bitmap.getWidth() < 0)
			return;
		
		// fitToView only when scaleMode is -1 and downZoom is at least 100, so the image never drops
		// below fill scale.
		if (scaleMode == -1 && downZoom >= 100)
        	fitToView = true;
        else
        	fitToView = false;
        
        minScale = 1.0f;
        scale = 1.0f;
        aspectRatio = 1.0f;
		
		this.bitmap = bitmap;	
		try {
			this.imageView.setImageBitmap(bitmap);
		}
		catch (Exception e) {
				return;
		}
		
		aspectRatio = 1.0f;
		
		this.imageWidth = bitmap.getWidth();
		this.imageHeight = (int) (bitmap.getHeight() * aspectRatio);

		// When scaleMode is -1, fitScale fills the view. Otherwise the image fits inside it. For
		// example, 2000x1000 into 1000x1000 starts at 0.5; filling uses 1.0 because a height of
		// 500 is under 1000, while fitting keeps 0.5.
		fitScale = (float)imageView.getWidth() / (float) imageWidth;
		if (scaleMode == -1) {
			if (imageHeight * fitScale < imageView.getHeight())
				fitScale = (float) imageView.getHeight() / (float) imageHeight;
		}
		else if (imageHeight * fitScale > imageView.getHeight())
			fitScale = (float) imageView.getHeight() / (float) imageHeight;

		// Zoom arguments are percentages of fitScale. For example, fitScale 0.5 with upZoom 400
		// gives a maxScale of 2.0.
		minScale = fitScale * downZoom / 100.0f;
        maxScale = fitScale * upZoom / 100.0f;
        baseScale = fitScale;

		if (now_zoom > 0) {
			scale = fitScale * now_zoom / 100.0f;
			pinchBaseScale = fitScale * now_zoom / 100.0f;
		} 
		else {
			scale = fitScale;
			pinchBaseScale = fitScale;
		}
        
        if (centered) {
	        offsetX = (float) ((imageView.getWidth() - imageWidth * scale) / 2.0);
	        offsetY = (float) ((imageView.getHeight() - imageHeight * scale) / 2.0);
        }
        else {
        	offsetX = 0;
        	offsetY = 0;
        }
		
		this.clampOffsets();

		Matrix matrix = new Matrix();
		// The translation is divided by scale because postScale multiplies it back. An image x
		// therefore lands at x*scale + offsetX.
		matrix.postTranslate(offsetX/scale, offsetY/ (scale * aspectRatio));
        matrix.postScale(scale, scale * aspectRatio);
        
        imageView.setImageMatrix(matrix);
        imageView.invalidate();
	}


	/**
	 * Call this to completely release an image viewer
	 */
	public void releaseImage() {
		if (imageView != null) {
			clearImage();
		}
	}

	/**
	 * Call this from your parent activity's onTouchEvent and pass straight through
	 * @param event The touch event
	 */
	public void handleTouch(MotionEvent event) {
		// No. of touches
		if (event.getPointerCount() == 1) {			
			int action = event.getAction() & MotionEvent.ACTION_MASK;

			if (action == MotionEvent.ACTION_DOWN) {
				lastTouchX = event.getX();
				lastTouchY = event.getY();
			} else if (action == MotionEvent.ACTION_UP) {
				// Two ACTION_UP events within 300 ms count as a double tap. lastTapTime is static,
				// so it is shared by all viewers.
				if (System.currentTimeMillis() - lastTapTime < 300) { // Double tap!
					if (tapHandler != null) {
						if (tapMsg >= 0)
							tapHandler.sendEmptyMessage(tapMsg); // Notify caller
					}
				}
				lastTapTime = System.currentTimeMillis();
			} else if (action == MotionEvent.ACTION_MOVE) {
				// Set during a pinch, so the first one-finger move afterwards only re-anchors and
				// does not jump by the distance between fingers.
				if (skipNextMove) {
					lastTouchX = event.getX();
					lastTouchY = event.getY();
					skipNextMove = false;
					return;
				}

				// Calculate difference in X and Y
				float diffX = event.getX() - lastTouchX;
				float diffY = event.getY() - lastTouchY;
				lastTouchX = event.getX();
				lastTouchY = event.getY();
				
				this.offsetX += diffX;
				this.offsetY += diffY;
				this.clampOffsets();
				
				Matrix matrix = new Matrix();
				matrix.postTranslate(offsetX/scale, offsetY/ (scale * aspectRatio));
		        matrix.postScale(scale, scale * aspectRatio);
		        
				imageView.setImageMatrix(matrix);
			}
			skipNextMove = false;
		} else if (event.getPointerCount() == 2) { // Two touch points - pinch
													// zoom
			skipNextMove = true;

			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
				// Calc distance
				pinchDistance = pointerDistance(event);
				pinchCenterX = (event.getX(0) + event.getX(1)) / 2;
				pinchCenterY = (event.getY(0) + event.getY(1)) / 2;
				pinchBaseScale = scale;
			} else { // Zooming
				float newDist = pointerDistance(event);
			    // Each 400 px of spread adds 1x relative to pinchBaseScale. For example, spreading
			    // 100 px gives 1.25 times. minScale is applied last, so it wins over maxScale.
			    scale = (newDist - pinchDistance)/400 + 1;
			    scale = Math.min(maxScale, Math.max(0.1f, pinchBaseScale * scale)); // Clamp to the allowed range
			    
				// Keep minimum size
				if (scale < minScale)
					scale = minScale;
				
			    // Changes below 0.005 are skipped without updating pinchDistance, so small motions
			    // add up.
			    if (Math.abs(scale - pinchBaseScale)<0.005) {
			        return;
			    }
			    
				// Move towards the pinch position
				float h_offset = (pinchCenterX - offsetX) * scale - (pinchCenterX - offsetX) * pinchBaseScale;
				h_offset = h_offset / pinchBaseScale;
				offsetX = offsetX - h_offset;
			
				float v_offset = (pinchCenterY - offsetY) * scale - (pinchCenterY - offsetY) * pinchBaseScale;
				v_offset = v_offset / pinchBaseScale;
				offsetY = offsetY - v_offset;
				
				this.clampOffsets();
				
				Matrix matrix = new Matrix();
				matrix.postTranslate(offsetX/scale, offsetY/ (scale * aspectRatio));
		        matrix.postScale(scale, scale * aspectRatio);
		        
		        imageView.setImageMatrix(matrix);
				
				if (zoomHandler != null)
					zoomHandler.sendEmptyMessage(zoomMsg);
				
				// Both are reset after each step, so the next step is relative to this one.
				pinchBaseScale = scale;
				
				pinchDistance = pointerDistance(event);
			}
		}
	}
	
	public Bitmap getBitmap() {
		return this.bitmap;
	}
	
	/**
	 * Calculates the distance between the first two touch points
	 * @param event The motion event
	 * @return The distance in pixels
	 */
	int pointerDistance(MotionEvent event) {
		// Distance formula: a^2 + b^2 = c^2
		int deltaX = (int) (event.getX(0) - event.getX(1));
		int deltaY = (int) (event.getY(0) - event.getY(1));
		return (int) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
	}
	
	public int getZoomPercent() {
		// Relative to fitScale. For example, scale 1.0 with fitScale 0.5 gives 200.
		return Math.round((scale * 100f) / baseScale);
	}
	
	public void setTapHandler(Handler handler, int msg) {
		tapHandler = handler;
		tapMsg = msg;
	}
	
	public void setFlingHandler(Handler handler, int prev_msg, int next_msg, int down_msg, int up_msg) {
		flingHandler = handler;
		flingPrevMsg = prev_msg;
		flingNextMsg = next_msg;
		flingDownMsg = down_msg;
		flingUpMsg = up_msg;
	}

	/**
	 * One handler receives both zoom and double-tap messages, told apart by their message codes.
	 */
	public void setZoomAndTapHandler(Handler handler, int zoomMsg, int tapMsg) {
		zoomHandler = handler;
		tapHandler = handler;
		this.zoomMsg = zoomMsg;
		this.tapMsg = tapMsg;
	}
	
	public void setZoomHandler(Handler handler, int msg) {
		zoomHandler = handler;
		this.zoomMsg = msg;
	}
}
