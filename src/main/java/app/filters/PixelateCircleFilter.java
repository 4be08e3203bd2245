/*
 * Renders the image as a grid of 15-pixel cells. Each cell shows one flat colour inside an
 * inscribed circle of radius 7.5 pixels and a constant 0.25 grey outside it. The shader converts
 * the texture coordinate to pixels with iResolution, so onInit finds that uniform once and
 * onPreDraw uploads the output size before each draw. setResolution keeps the previous size when
 * given a zero dimension.
 */
package app.filters;

import android.opengl.GLES20;

public class PixelateCircleFilter extends ShaderFilter {

    /**
     * Last non-zero size handed to setResolution.
     */
    private float width;
    private float height;

    private int resolutionLocation;

    public PixelateCircleFilter() {
        // Each cell samples the texture at its lower-left corner, not its centre. For fragCoord
        // (37, 20) the cell starts at (30, 15) with centre (37.5, 22.5); the distance is about
        // 2.55, under 7.5, so the pixel takes the sampled colour. The outside colour vec4(0.25)
        // also sets alpha to 0.25.
        super(
                "" +
                        "attribute vec4 position;\n" +
                        "attribute vec4 inputtexCoord;\n" +
                        " \n" +
                        "varying vec2 texCoord;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    texCoord = inputtexCoord.xy;\n" +
                        "}",
                // GLSL 2d 픽셀 아트 스타일 효과
                ""
                        + "precision highp float;\n"
                        + "\n"
                        + "uniform vec3                iResolution;\n"
                        + "uniform float               iGlobalTime;\n"
                        + "uniform sampler2D           iChannel0;\n"
                        + "varying vec2                texCoord;\n"
                        + "\n"
                        + "// Size of the quad in pixels\n"
                        + "const float size = 15.0;\n"
                        + "\n"
                        + "// Radius of the circle\n"
                        + "const float radius = size * 0.5;\n"
                        + "\n"
                        + "void mainImage( out vec4 fragColor, in vec2 fragCoord )\n"
                        + "{\n"
                        + "	// Current quad in pixels\n"
                        + "	vec2 quadPos = floor(fragCoord.xy / size) * size;\n"
                        + "	// Normalized quad position\n"
                        + "	vec2 quad = quadPos/iResolution.xy;\n"
                        + "	// Center of the quad\n"
                        + "	vec2 quadCenter = (quadPos + size/2.0);\n"
                        + "	// Distance to quad center\n"
                        + "	float dist = length(quadCenter - fragCoord.xy);\n"
                        + "\n"
                        + "	vec4 texel = texture2D(iChannel0, quad);\n"
                        + "	if (dist > radius)\n"
                        + "	{\n"
                        + "		fragColor = vec4(0.25);\n"
                        + "	}\n"
                        + "	else\n"
                        + "	{\n"
                        + "		fragColor = texel;\n"
                        + "	}\n"
        		        + "}\n"
                        + "\n"
                        + "void main() {\n"
                        + "	mainImage(gl_FragColor, texCoord*iResolution.xy);\n"
                        + "}"
        );
    }

    @Override
    public void onInit() {
        super.onInit();
        resolutionLocation = GLES20.glGetUniformLocation(getProgram(), "iResolution");
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();

        setResolution(getOutputWidth(), getOutputHeight());
    }

    public void setResolution(float width, float height) {
        // A zero width or height would make the shader divide by zero when locating cells, so only
        // a non-zero pair replaces the stored size. The z component is always 1.
        if (width != 0 && height != 0) {
            this.width = width;
            this.height = height;
        }
        setFloatVec3(resolutionLocation, new float[] {this.width, this.height, 1.0f});
    }
}
