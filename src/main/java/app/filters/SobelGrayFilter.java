/*
 * Builds a single-channel edge image from the same 3×3 Sobel gradients as the colour version,
 * collapsed into one grey value per pixel. The red, green and blue gradients are summed as 2D
 * vectors. The output is the average of the summed horizontal and vertical components, written to
 * all three channels with alpha 1. iResolution is resolved in onInit and refreshed from the output
 * size in onPreDraw, and setResolution ignores zero sizes.
 */
package app.filters;

import android.opengl.GLES20;

public class SobelGrayFilter extends ShaderFilter {

    /**
     * iResolution handle; 0 until onInit has run.
     */
    private int resolutionLocation;

    /**
     * Last non-zero size given to setResolution.
     */
    private float width;
    private float height;

    public SobelGrayFilter() {
        // Unlike a magnitude, v keeps the sign of the gradients, and gradCombo.r and .g are simply
        // its x and y components. For a grey edge running from 0 on the left to 1 on the right,
        // each channel has GradX 4 and GradY 0, so gradCombo is (12, 0) and v is 6. The mirrored
        // edge gives -6.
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

                ""
                        + "precision highp float;\n"
                        + "uniform vec3                iResolution;\n"
                        + "uniform sampler2D           iChannel0;\n"
                        + "varying vec2                texCoord;\n"
                        + "\n"
                        + "void mainImage( out vec4 fragColor, in vec2 fragCoord )\n"
                        + "{\n"
                        + "    vec2 uv = fragCoord.xy / iResolution.xy;\n"
                        + "    \n"
                        + "    //fragColor = 4.*abs(fwidth(texture2D(iChannel0, uv)));\n"
                        + "    \n"
                        + "    vec3 TL = texture2D(iChannel0, uv + vec2(-1, 1)/ iResolution.xy).rgb;\n"
                        + "    vec3 TM = texture2D(iChannel0, uv + vec2(0, 1)/ iResolution.xy).rgb;\n"
                        + "    vec3 TR = texture2D(iChannel0, uv + vec2(1, 1)/ iResolution.xy).rgb;\n"
                        + "    \n"
                        + "    vec3 ML = texture2D(iChannel0, uv + vec2(-1, 0)/ iResolution.xy).rgb;\n"
                        + "    vec3 MR = texture2D(iChannel0, uv + vec2(1, 0)/ iResolution.xy).rgb;\n"
                        + "    \n"
                        + "    vec3 BL = texture2D(iChannel0, uv + vec2(-1, -1)/ iResolution.xy).rgb;\n"
                        + "    vec3 BM = texture2D(iChannel0, uv + vec2(0, -1)/ iResolution.xy).rgb;\n"
                        + "    vec3 BR = texture2D(iChannel0, uv + vec2(1, -1)/ iResolution.xy).rgb;\n"
                        + "                         \n"
                        + "    vec3 GradX = -TL + TR - 2.0 * ML + 2.0 * MR - BL + BR;\n"
                        + "    vec3 GradY = TL + 2.0 * TM + TR - BL - 2.0 * BM - BR;\n"
                        + "    \n"
                        + "    \n"
                        + "    vec2 gradCombo = vec2(GradX.r, GradY.r) + vec2(GradX.g, GradY.g) + vec2(GradX.b, GradY.b);\n"
                        + "    float v = (gradCombo.r + gradCombo.g) / 2.0;"
                        + "    fragColor = vec4(v, v, v, 1);\n"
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
        resolutionLocation = GLES20.glGetUniformLocation(getProgram(), "iResolution");
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();

        setResolution(getOutputWidth(), getOutputHeight());
    }

    public void setResolution(float width, float height) {
        // Only a pair of non-zero values replaces the stored size, because the shader divides
        // texel offsets by it.
        if (width != 0 && height != 0) {
            this.width = width;
            this.height = height;
        }

        setFloatVec3(resolutionLocation, new float[] {this.width, this.height, 1.0f});
    }
}
