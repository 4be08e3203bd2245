package com.selsara.Common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class HGallery extends  Gallery
{
	public HGallery(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	// Caps the horizontal fling speed so the gallery does not skip too far
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// Velocities beyond ±8000 are clamped to that bound; the vertical velocity is passed
		// through unchanged.
		final int maxVelocity = 8000;
		if ( velocityX > maxVelocity )
		{
			velocityX = maxVelocity;
		}
		else
			if ( velocityX < -maxVelocity )
			{
				velocityX = -maxVelocity;
			}
        return super.onFling( e1,  e2,  velocityX,  velocityY);
	}
	

}
