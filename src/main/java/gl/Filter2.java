/*
 * Tones each camera pixel sepia: red, green and blue each become a weighted sum of the input
 * color, and alpha is set to 1.
 */
package gl;

import android.content.Context;

/** Vintage: the sepia matrix of GPUImageSepiaToneFilter. */
public class Filter2 extends GlFilter
{
	public Filter2(Context context)
	{
		super(""
				+ "void main()\n"
				+ "{\n"
				+ "    vec3 c = texture2D(sTexture, vTexCoord).rgb;\n"
				+ "    gl_FragColor = vec4(dot(c, vec3(0.3588, 0.7044, 0.1368)), dot(c, vec3(0.2990, 0.5870, 0.1140)),\n"
				+ "            dot(c, vec3(0.2392, 0.4696, 0.0912)), 1.0);\n"
				+ "}");
	}
}
