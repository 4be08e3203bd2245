/*
 * Warms the camera frame by passing each channel through a two-piece linear curve whose knee
 * depends on that channel's constant. For example, red at x = 0.2 becomes 0.2 * 1.5 + 0.078 +
 * 0.078 = 0.456. Alpha is set to 1.
 */
package gl;

import android.content.Context;

/** Warm: the per-channel curve of app.filters.WarmToneFilter. */
public class Filter3 extends GlFilter
{
	public Filter3(Context context)
	{
		super(""
				+ "float curve(float a, float x)\n"
				+ "{\n"
				+ "    float res = x <= a / 2.0 - 0.078 ? x * 3.0 / 2.0 + 0.078 : x / 2.0 + a / 2.0;\n"
				+ "    return clamp(res + 0.078, 0.0, 1.0);\n"
				+ "}\n"
				+ "void main()\n"
				+ "{\n"
				+ "    vec3 c = texture2D(sTexture, vTexCoord).rgb;\n"
				+ "    gl_FragColor = vec4(curve(254.0 / 256.0, c.r), curve(222.0 / 256.0, c.g), curve(173.0 / 256.0, c.b), 1.0);\n"
				+ "}");
	}
}
