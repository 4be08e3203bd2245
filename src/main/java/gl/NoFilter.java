package gl;

import android.content.Context;

/** The camera frame as it is (filter id 0). */
public class NoFilter extends GlFilter
{
	public NoFilter(Context context)
	{
		super(""
				+ "void main()\n"
				+ "{\n"
				+ "    gl_FragColor = texture2D(sTexture, vTexCoord);\n"
				+ "}");
	}
}
