/*
 * Grays the camera frame: one weighted sum of red, green and blue fills all three channels, and
 * alpha is 1.
 */
package gl;

import android.content.Context;

/** Black and white: the luminance of GPUImageGrayscaleFilter. */
public class Filter5 extends GlFilter
{
	public Filter5(Context context)
	{
		super(""
				+ "void main()\n"
				+ "{\n"
				+ "    float y = dot(texture2D(sTexture, vTexCoord).rgb, vec3(0.2125, 0.7154, 0.0721));\n"
				+ "    gl_FragColor = vec4(vec3(y), 1.0);\n"
				+ "}");
	}
}
