package gl;

import android.content.Context;

/** Cool: GPUImageWhiteBalanceFilter(4000, 0), whose temperature is 0.0004 * (4000 - 5000) = -0.4
 * and whose zero tint leaves the colour as it is. */
public class Filter4 extends GlFilter
{
	public Filter4(Context context)
	{
		super(""
				+ "void main()\n"
				+ "{\n"
				+ "    vec3 c = texture2D(sTexture, vTexCoord).rgb;\n"
				+ "    const vec3 warm = vec3(0.93, 0.54, 0.0);\n"
				+ "    vec3 overlay = mix(2.0 * c * warm, 1.0 - 2.0 * (1.0 - c) * (1.0 - warm), step(0.5, c));\n"
				+ "    gl_FragColor = vec4(mix(c, overlay, -0.4), 1.0);\n"
				+ "}");
	}
}
