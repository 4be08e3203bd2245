/*
 * Softens each frame with an 11×11 Gaussian blur in the fragment shader, then screen-blends the
 * blurred colour back over the original pixel. The shader works in pixel coordinates, so it needs
 * the iResolution uniform. onInit looks up that uniform's location once the program exists, and
 * onPreDraw refreshes it with the output size before every draw. setResolution ignores a zero
 * width or height and re-sends the last non-zero size instead.
 */
package app.filters;

import android.opengl.GLES20;

public class BlurScreenFilter extends ShaderFilter {

    /**
     * Handle for the iResolution uniform. It holds 0 until onInit runs, so setResolution only
     * targets the real uniform after initialisation.
     */
    private int resolutionLocation;

    /**
     * Last non-zero size passed to setResolution; a zero dimension leaves both fields unchanged.
     */
    private float width;
    private float height;

    public BlurScreenFilter() {
        // The fragment shader builds 6 Gaussian weights with sigma 7, mirrored into an 11-entry
        // kernel. It samples 121 neighbours weighted by kernel[i]*kernel[j] and divides by Z*Z so
        // the clamped kernel still sums to one. The blur is then screen-blended with the original
        // at opacity 0.8: for c = 0.5 and blur = 0.5 the screen value is 1 - 0.5*0.5 = 0.75,
        // giving 0.75*0.8 + 0.5*0.2 = 0.7.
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
                // GLSL Blur & Blend Screen Effect
                ""
                        + "#ifdef GL_ES\n"
                        + "precision mediump float;\n"
                        + "#endif\n"
                        + "\n"
                        + "uniform vec3                iResolution;\n"
                        + "uniform sampler2D           iChannel0;\n"
                        + "varying vec2                texCoord;\n"
                        + "\n"
                        + "float normpdf(in float x, in float sigma)\n"
                        + "{\n"
                        + "	return 0.39894*exp(-0.5*x*x/(sigma*sigma))/sigma;\n"
                        + "}\n"
                        + "\n"
                        + "float blendScreen(float base, float blend) {\n"
                        + "	return 1.0-((1.0-base)*(1.0-blend));\n"
                        + "}\n"
                        + "\n"
                        + "vec3 blendScreen(vec3 base, vec3 blend) {\n"
                        + "	return vec3(blendScreen(base.r,blend.r),blendScreen(base.g,blend.g),blendScreen(base.b,blend.b));\n"
                        + "}\n"
                        + "\n"
                        + "vec3 blendScreen(vec3 base, vec3 blend, float opacity) {\n"
                        + "	return (blendScreen(base, blend) * opacity + blend * (1.0 - opacity));\n"
                        + "}\n"
                        + "\n"
                        + "void mainImage( out vec4 fragColor, in vec2 fragCoord )\n"
                        + "{\n"
                        + "	vec3 c = texture2D(iChannel0, fragCoord.xy / iResolution.xy).rgb;\n"
                        + "\n"
                        + "	//declare stuff\n"
                        + "	const int mSize = 11;\n"
                        + "	const int kSize = (mSize-1)/2;\n"
                        + "	float kernel[mSize];\n"
                        + "	vec3 final_colour = vec3(0.0);\n"
                        + "	\n"
                        + "	//create the 1-D kernel\n"
                        + "	float sigma = 7.0;\n"
                        + "	float Z = 0.0;\n"
                        + "	for (int j = 0; j <= kSize; ++j)\n"
                        + "	{\n"
                        + "		kernel[kSize+j] = kernel[kSize-j] = normpdf(float(j), sigma);\n"
                        + "	}\n"
                        + "	\n"
                        + "	//get the normalization factor (as the gaussian has been clamped)\n"
                        + "	for (int j = 0; j < mSize; ++j)\n"
                        + "	{\n"
                        + "		Z += kernel[j];\n"
                        + "	}\n"
                        + "	\n"
                        + "	//read out the texels\n"
                        + "	for (int i=-kSize; i <= kSize; ++i)\n"
                        + "	{\n"
                        + "		for (int j=-kSize; j <= kSize; ++j)\n"
                        + "		{\n"
                        + "			final_colour += kernel[kSize+j]*kernel[kSize+i]*texture2D(iChannel0, (fragCoord.xy+vec2(float(i),float(j))) / iResolution.xy).rgb;\n"
                        + "\n"
                        + "		}\n"
                        + "	}\n"
                        + "	\n"
                        + "    vec3 blenColor = blendScreen(c,final_colour/(Z*Z),0.8);\n"
                        + "\n"
                        + "	fragColor = vec4(blenColor.rgb, 1.0);\n"
                        + "}\n"
                        + "\n"
                        + "void main() {\n"
                        + "    mainImage(gl_FragColor, texCoord*iResolution.xy);\n"
                        + "}\n"
        );
    }

    @Override
    public void onInit() {
        super.onInit();
        // Runs after super.onInit so getProgram refers to the built program; the lookup is done
        // once, not per frame.
        resolutionLocation = GLES20.glGetUniformLocation(getProgram(), "iResolution");
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();

        // Re-sent every frame so the shader's pixel-to-texture conversion follows the current
        // output size. At 1080×1920, for example, fragCoord (540, 960) maps back to texture
        // coordinate (0.5, 0.5).
        setResolution(getOutputWidth(), getOutputHeight());
    }

    public void setResolution(float width, float height) {
        // The stored size is replaced only when both dimensions are non-zero, because the shader
        // divides by iResolution.xy; otherwise the previous size is uploaded again. The z
        // component is fixed at 1.
        if (width != 0 && height != 0) {
            this.width = width;
            this.height = height;
        }
        setFloatVec3(resolutionLocation, new float[] {this.width, this.height, 1.0f});
    }

}
