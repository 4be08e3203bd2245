/*
 * Image button that displays every bitmap it receives as a RoundedDrawable with factor .2f.
 * Resource images are decoded to a bitmap first, so they go through the same rounding path.
 */
package com.selsara.Common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import app.camera.RoundedDrawable;

public class RoundedImageButton extends AppCompatImageButton {

	public RoundedImageButton(Context context, AttributeSet as){
		super(context, as);
	}
	
	@Override
	public void setImageBitmap(Bitmap image) {
		super.setImageDrawable(
				new RoundedDrawable(getContext().getResources(), image, .2f));
	}
	
	@Override
	public void setImageResource(int resourceId){
		setImageBitmap(BitmapFactory.decodeResource(getResources(), resourceId));
	}

}
