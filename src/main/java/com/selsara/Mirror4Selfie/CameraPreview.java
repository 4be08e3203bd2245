/*
 * Hosts a single TextureView in a ViewGroup and lays it out so the camera preview fills the view
 * at its own aspect ratio, centered, with any overflow cropped equally on both sides. onLayout
 * reads the controller's previewSize, so setCamera must be called before the first layout pass.
 * Subclasses set layoutPending to force the child to be placed again when the bounds have not
 * changed.
 */
package com.selsara.Mirror4Selfie;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import app.camera.CameraController;

@SuppressWarnings("deprecation")
public abstract class CameraPreview extends ViewGroup implements
		TextureView.SurfaceTextureListener
{
	CameraController camera;
	Context context;
	TextureView textureView;
	/**
	 * Set by a subclass to make the next onLayout place the child even with unchanged bounds;
	 * cleared once the child is placed.
	 */
	boolean layoutPending;

	public void setCamera(CameraController camera)
	{
		this.camera = camera;
	}

	public CameraPreview(Context context)
	{
		super(context);
		this.context = context;

		textureView = new TextureView(this.context);
		textureView.setSurfaceTextureListener(this);

		addView(textureView);
	}

	/**
	 * Base value when no filter selection applies; GlCameraView overrides it.
	 */
	public int getSelectedFilterId()
	{
		return -1;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if ((changed || layoutPending) && getChildCount() > 0)
		{
			final View view = getChildAt(0);

			int height = b - t;
			int width = r - l;
			int previewWidth = width;
			int previewHeight = height;
			// The preview's width and height are swapped, so a reported 1920x1080 size is laid out
			// as 1080 wide by 1920 tall.
			if (camera.previewSize != null)
			{
				previewWidth = camera.previewSize.height;
				previewHeight = camera.previewSize.width;
			}

			// Center the child view within the parent, keeping the preview's aspect ratio.
			if (previewHeight * 100 / previewWidth > height * 100 / width)
			{
				// Ratios are compared as truncated percentages. For a 1080x1800 view and a
				// 1080x1920 preview, 177 > 166, so the child takes the full width and is 1920
				// high, and t = (1800 - 1920) / 2 = -60 crops 60 pixels at the top and at the
				// bottom.
				final int scaledChildHeight = (int) (previewHeight * ((double) width / previewWidth));
				if (scaledChildHeight < height)
				{
					t = (height - scaledChildHeight) / 2;
					Log.d("mirrorcam",
							"hh<scrH : hh=" + scaledChildHeight + "  scrH="
									+ height + "  t=" + t);
				} else
				{
					t = (height - scaledChildHeight) / 2;
					Log.d("mirrorcam",
							"hh>scrH : hh=" + scaledChildHeight + "  scrH="
									+ height + "  t=" + t);
				}
				height = scaledChildHeight;
				l = 0;
			} else
			{
				// This case matches the branch above with the axes swapped. A negative offset
				// crops the left and right edges equally.
				final int scaledChildWidth = (int) (previewWidth * ((double) height / previewHeight));
				if (scaledChildWidth < width)
				{
					l = (width - scaledChildWidth) / 2;
					Log.d("mirrorcam",
							"ww<scrW : ww=" + scaledChildWidth + "  scrW="
									+ width + "  l=" + l);
				} else
				{
					l = (width - scaledChildWidth) / 2;
					Log.d("mirrorcam",
							"ww>scrW : ww=" + scaledChildWidth + "  scrW="
									+ width + "  l=" + l);
				}
				width = scaledChildWidth;
				t = 0;
			}
			// l and t now hold the centering offsets rather than the view's own bounds, so the
			// child is placed relative to this view.
			view.layout(l, t, l + width, t + height);

			layoutPending = false;
		}
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface)
	{
	}
}
