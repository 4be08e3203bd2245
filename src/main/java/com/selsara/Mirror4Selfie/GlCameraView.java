/*
 * Draws the camera preview through OpenGL ES 2 on its own thread. When the TextureView's surface
 * appears, a render thread sets up EGL on it, creates an external texture fed by a SurfaceTexture
 * that the camera draws into, and about every 30 ms draws the newest frame through the selected
 * filter. Size changes reach the thread as negated width and height, written and read under this
 * object's lock. Destroying the surface stops the preview and interrupts the thread, which then
 * frees its texture and EGL objects. applyTransform separately scales, mirrors and rotates what
 * the TextureView shows.
 */
package com.selsara.Mirror4Selfie;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;
import android.util.SparseArray;

import app.camera.CameraController;
import gl.GlFilter;
import gl.Filter1;
import gl.Filter2;
import gl.Filter3;
import gl.Filter4;
import gl.Filter5;
import gl.GlUtils;
import gl.NoFilter;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

@SuppressWarnings("deprecation")
public class GlCameraView extends CameraPreview implements Runnable
{
	private Thread renderThread;
	private SurfaceTexture cameraSurfaceTexture;
	private int textureId;
	/**
	 * surfaceWidth and surfaceHeight are stored negated to mark a viewport change the render
	 * thread has not yet applied.
	 */
	private int surfaceWidth;
	private int surfaceHeight;
	private EGL10 egl;
	private EGLDisplay eglDisplay;
	private EGLSurface eglSurface;
	private EGLContext eglContext;
	private GlFilter filter;
	SurfaceTexture surfaceTexture;

	/**
	 * Filters keyed by id; the default id 0 maps to NoFilter once run() fills the array.
	 */
	private SparseArray filters = new SparseArray();
	private int selectedFilterId = 0;

	public GlCameraView(Context context)
	{
		super(context);
	}

	private boolean initEgl(SurfaceTexture surfaceTexture)
	{
		egl = (EGL10) EGLContext.getEGL();
		eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		if (eglDisplay == EGL10.EGL_NO_DISPLAY)
		{
			return false;
		}

		int[] version = new int[2];
		if (!egl.eglInitialize(eglDisplay, version))
		{
			return false;
		}

		EGLConfig eglConfig = null;
		int[] configsCount = new int[1];
		EGLConfig[] configs = new EGLConfig[1];
		// Requests an ES 2 capable RGBA 8888 config with no depth or stencil buffer, and accepts
		// the first match.
		int[] configSpec = new int[]
		{ EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8,
				EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_STENCIL_SIZE, 0,
				EGL10.EGL_NONE };
		if (!egl.eglChooseConfig(eglDisplay, configSpec, configs, 1, configsCount))
		{
			return false;
		}
		else if (configsCount[0] > 0)
		{
			eglConfig = configs[0];
		}
		if (eglConfig == null)
		{
			return false;
		}

		int[] attribList = new int[]
		{ EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
		eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, attribList);
		// The window surface renders into the TextureView's SurfaceTexture passed in, not into the
		// camera's texture.
		eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surfaceTexture, null);

		if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE)
		{
			int error = egl.eglGetError();
			if (error == EGL10.EGL_BAD_NATIVE_WINDOW)
			{
				Log.e("mirrorcam", "eglCreateWindowSurface returned EGL10.EGL_BAD_NATIVE_WINDOW");
			}
			return false;
		}

		if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext))
		{
			return false;
		}

		return true;
	}

	public void applyTransform(boolean autoRotateScreen, float screenRotation, boolean cameraMirrored, int scale)
	{
		float rotation, scaleX, scaleY, moveX, moveY;
		// scale is a percentage. For a 1000-pixel width and scale 80 the image is 800 wide and
		// moveX = (1000 - 800) / 2 = 100 centers it; when flipped, scaleX is -0.8 and the image
		// spans -800 to 0, so adding 800 gives moveX = 900 and brings it back to 100 to 900.
		scaleX = scale / 100f;
		scaleY = scale / 100f;
		if ((!autoRotateScreen) || (CameraHelper.cameraRotation != 0))
		{
			rotation = 180f + screenRotation;
			rotation = rotation % 360f;
			if (!cameraMirrored)
			{
				scaleX = -1 * scaleX;
				moveX = ((textureView.getWidth() - (textureView.getWidth() * scale) / 100f) / 2)
						+ ((textureView.getWidth() * scale) / 100f);
			}
			else
			{
				moveX = (textureView.getWidth() - (textureView.getWidth() * scale) / 100f) / 2;
			}
			moveY = (textureView.getHeight() - (textureView.getHeight() * scale) / 100f) / 2;
		}
		else
		{
			rotation = screenRotation;
			if (!cameraMirrored)
			{
				scaleY = -1 * scaleY;
				moveY = ((textureView.getHeight() - (textureView.getHeight() * scale) / 100f) / 2)
						+ ((textureView.getHeight() * scale) / 100f);
			}
			else
			{
				moveY = (textureView.getHeight() - (textureView.getHeight() * scale) / 100f) / 2;
			}
			moveX = (textureView.getWidth() - (textureView.getWidth() * scale) / 100f) / 2;
		}
		Matrix matrix = new Matrix();
		matrix.setScale(scaleX, scaleY);
		matrix.postTranslate(moveX, moveY);
		textureView.setTransform(matrix);
		textureView.setRotation(rotation);
	}

	@Override
	public int getSelectedFilterId()
	{
		return selectedFilterId;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
	{
		try
		{
			if (camera != null)
			{
				// Only one render thread should drive the surface, so the previous one is
				// interrupted first and its cleanup awaited.
				if (renderThread != null && renderThread.isAlive())
				{
					renderThread.interrupt();
					renderThread.join();
				}
				renderThread = new Thread(this);
				surfaceTexture = surface;
				// Negating the size makes the new thread set its viewport on its first pass
				// through the loop.
				surfaceWidth = -width;
				surfaceHeight = -height;
				renderThread.start();
			}
			layoutPending = true;
			forceLayout();
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
	{
		if (camera != null)
		{
			try
			{
				Log.d("mirrorcam", "onSurfaceTextureDestroyed()");
				camera.stopPreview();
			}
			catch (RuntimeException e)
			{
			}
		}

		if (renderThread != null && renderThread.isAlive())
			renderThread.interrupt();
		GlFilter.release();
		// Returning true lets the TextureView release its SurfaceTexture once this callback
		// returns.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
	{
		// If the camera is not ready yet and is not set or queryCapabilities(false) returns true,
		// the preview is not restarted here.
		if (!CameraController.cameraReady)
			if (camera == null || camera.queryCapabilities(false))
				return;

		try
		{
			Log.d("mirrorcam", "onSurfaceTextureSizeChanged()");
			camera.stopPreview();

			// Locked so the render thread never sees one dimension updated without the other.
			synchronized (this)
			{
				surfaceWidth = -width;
				surfaceHeight = -height;
			}
			layoutPending = true;
			requestLayout();

			// Clears any buffer callback before the preview is restarted.
			camera.camera.setPreviewCallbackWithBuffer(null);
			camera.startPreview();
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void run()
	{
		Log.d("mirrorcam", "Start of CamTexture Thread");
		// Up to five attempts, 500 ms apart, to set up EGL on the surface.
		for (int i = 0; i < 5; i++)
		{
			// A failed try's EGL objects are released before the next; the last try's when the
			// thread ends.
			if (i > 0)
				releaseEgl();
			if (initEgl(surfaceTexture))
			{
				break;
			}
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
				// An interrupt during the wait is kept as the thread's flag, so the main loop
				// exits on its first check.
				Thread.currentThread().interrupt();
			}
		}

		filters.append(0, new NoFilter(context));
		filters.append(5, new Filter5(context));
		filters.append(1, new Filter1(context));
		filters.append(2, new Filter2(context));
		filters.append(3, new Filter3(context));
		filters.append(4, new Filter4(context));
		// init() only marks the filter; its program is built by draw() on this thread, once the
		// context has been made current.
		setSelectedFilter(selectedFilterId);

		// The camera writes frames into cameraSurfaceTexture, and updateTexImage copies the newest
		// one into textureId; both must happen on this thread while its context is current.
		textureId = GlUtils.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
		cameraSurfaceTexture = new SurfaceTexture(textureId);
		try
		{
			camera.camera.setPreviewTexture(cameraSurfaceTexture);
			camera.camera.startPreview();
		}
		catch (Exception e)
		{
		}

		while (true)
		{
			if (Thread.currentThread().isInterrupted())
			{
				break;
			}

			try
			{
				// Negative sizes mark a pending viewport change.
				synchronized (this)
				{
					if (surfaceWidth < 0 && surfaceHeight < 0)
					{
						surfaceWidth = -surfaceWidth;
						surfaceHeight = -surfaceHeight;
						GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
					}
				}
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

				synchronized (this)
				{
					try
					{
						cameraSurfaceTexture.updateTexImage();
					}
					catch (Exception e)
					{
						// When no frame can be taken, drawing and the buffer swap are skipped for
						// this pass.
						Thread.sleep(30);
						continue;
					}
				}
				if (filter != null)
					filter.draw(textureId, surfaceWidth, surfaceHeight);

				GLES20.glFlush();
				egl.eglSwapBuffers(eglDisplay, eglSurface);

				// The 30 ms pause caps drawing at roughly 33 frames per second.
				Thread.sleep(30);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}

		// The texture is deleted while the context is still current, before releaseEgl unbinds and
		// destroys it.
		cameraSurfaceTexture.release();
		int[] textures = new int[]
		{ textureId };
		GLES20.glDeleteTextures(1, textures, 0);
		releaseEgl();
	}

	private void releaseEgl()
	{
		// The context is unbound first so that it and the surface can be destroyed.
		egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		// A try that failed before the context was made has no context or surface yet.
		if (eglContext != null)
		{
			egl.eglDestroySurface(eglDisplay, eglSurface);
			egl.eglDestroyContext(eglDisplay, eglContext);
		}
		egl.eglTerminate(eglDisplay);
	}

	public void setSelectedFilter(int filterId)
	{
		selectedFilterId = filterId;
		// An id with no filter leaves filter null, so each frame is only cleared and swapped.
		filter = (GlFilter) filters.get(filterId);
		if (filter != null)
			filter.init();
	}
}
