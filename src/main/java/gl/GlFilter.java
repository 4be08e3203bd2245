package gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/**
 * Draws the camera's external OES texture on a full-view quad through a fragment shader that the
 * subclass supplies. The GL work happens in draw(), on the render thread: init() and release()
 * only mark the program to be built again, so they may be called from any thread.
 */
public abstract class GlFilter
{
	private static final String VERTEX_SHADER = ""
			+ "attribute vec4 aPosition;\n"
			+ "attribute vec2 aTexCoord;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "void main()\n"
			+ "{\n"
			+ "    gl_Position = aPosition;\n"
			+ "    vTexCoord = aTexCoord;\n"
			+ "}";

	// Put in front of every subclass shader. uTexelSize is one view pixel in texture units.
	private static final String FRAGMENT_HEADER = ""
			+ "#extension GL_OES_EGL_image_external : require\n"
			+ "precision mediump float;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "uniform samplerExternalOES sTexture;\n"
			+ "uniform vec2 uTexelSize;\n";

	// Triangle strip x, y, s, t. The texture holds the landscape sensor frame with t = 0 at its top
	// row (no SurfaceTexture matrix is applied), so s runs down the portrait view and t runs from
	// its right edge to its left: the frame turned 90 degrees clockwise. applyTransform adds the
	// flip or 180 degrees.
	private static final float[] QUAD =
	{ -1f, -1f, 1f, 1f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 0f, 0f };

	// Bumped by release(); a program built under an older value belongs to a dead context.
	private static volatile int generation;

	private final String fragmentShader;
	private final FloatBuffer quad;
	private volatile boolean stale = true;
	private int builtGeneration;
	private int program;
	private int positionHandle;
	private int texCoordHandle;
	private int texelSizeHandle;

	protected GlFilter(String fragmentShader)
	{
		this.fragmentShader = FRAGMENT_HEADER + fragmentShader;
		quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		quad.put(QUAD);
	}

	public void init()
	{
		stale = true;
	}

	public static void release()
	{
		generation++;
	}

	public void draw(int textureId, int width, int height)
	{
		if (stale || builtGeneration != generation)
			build();
		if (program == 0)
			return;

		GLES20.glUseProgram(program);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
		// s follows the view's height and t its width.
		GLES20.glUniform2f(texelSizeHandle, 1f / height, 1f / width);
		quad.position(0);
		GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(positionHandle);
		quad.position(2);
		GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(texCoordHandle);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	private void build()
	{
		// Only a program of the current context is deleted; one from before release() went with
		// its context.
		if (program != 0 && builtGeneration == generation)
			GLES20.glDeleteProgram(program);
		stale = false;
		builtGeneration = generation;
		program = OpenGlUtils.loadProgram(VERTEX_SHADER, fragmentShader);
		positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
		texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
		texelSizeHandle = GLES20.glGetUniformLocation(program, "uTexelSize");
	}
}
