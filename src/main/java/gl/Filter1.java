package gl;

import android.content.Context;

/** Blur, like GPUImageGaussianBlurFilter(1.1f): a Gaussian of about two steps of 1.1 pixels, here
 * sampled on a 5x5 grid in one pass. */
public class Filter1 extends GlFilter
{
	public Filter1(Context context)
	{
		super(""
				+ "void main()\n"
				+ "{\n"
				+ "    vec4 sum = vec4(0.0);\n"
				+ "    float total = 0.0;\n"
				+ "    for (int x = -4; x <= 4; x += 2)\n"
				+ "        for (int y = -4; y <= 4; y += 2)\n"
				+ "        {\n"
				+ "            float w = exp(-float(x * x + y * y) / 9.0);\n"
				+ "            sum += w * texture2D(sTexture, vTexCoord + vec2(float(x), float(y)) * 1.1 * uTexelSize);\n"
				+ "            total += w;\n"
				+ "        }\n"
				+ "    gl_FragColor = sum / total;\n"
				+ "}");
	}
}
