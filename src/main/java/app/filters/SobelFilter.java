/*
 * Detects edges per colour channel with a 3×3 Sobel operator. For every pixel the shader reads its
 * eight neighbours one texel apart, forms horizontal and vertical gradients, and outputs each
 * channel's gradient magnitude as that channel's brightness. Texel offsets are divided by
 * iResolution, so onInit resolves that uniform and onPreDraw uploads the output size before each
 * draw. A zero-sized output makes setResolution reuse the last non-zero size.
 */
package app.filters;

import android.opengl.GLES20;

public class SobelFilter extends ShaderFilter {

    /**
     * Location of iResolution, valid only after onInit.
     */
    private int resolutionLocation;

    /**
     * Keeps the most recent non-zero size so a zero output size does not overwrite it.
     */
    private float width;
    private float height;

    public SobelFilter() {
        // GradX weights the right column +1, +2, +1 and the left column -1, -2, -1; GradY does the
        // same for the top and bottom rows. Across a sharp vertical edge from 0 on the left to 1
        // on the right, GradX is 1 + 2 + 1 = 4 and GradY is 0, giving magnitude 4, while flat
        // areas give 0.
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

                // Sobel Filter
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
                        + "    float r = length(vec2(GradX.r, GradY.r));\n"
                        + "    float g = length(vec2(GradX.g, GradY.g));\n"
                        + "    float b = length(vec2(GradX.b, GradY.b));\n"
                        + "    fragColor = vec4(r, g, b, 1);\n"
                        + "}\n"
                        + "\n"
                        + "void main() {\n"
                        + "    mainImage(gl_FragColor, texCoord*iResolution.xy);\n"
                        + "}\n"
        );  // use effect shader code
    }

    @Override
    public void onInit() {
        super.onInit();
        resolutionLocation = GLES20.glGetUniformLocation(getProgram(), "iResolution");
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();
        // Called on every draw so texel offsets track the output size; at 1000 pixels wide, one
        // texel step is 0.001 in texture space.
        setResolution(getOutputWidth(), getOutputHeight());
    }

    public void setResolution(float width, float height) {
        if (width != 0 && height != 0) {    // 따로 setting 된 값이 있으면
            this.width = width;             // 그 값을 사용
            this.height = height;
        }
        setFloatVec3(resolutionLocation, new float[]{this.width, this.height, 1.0f}); // iResolution 변수에 width, height 할당
    }
}
