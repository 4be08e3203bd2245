package filters;

import app.filters.ShaderFilter;

/**
 * Horizontal motion blur: each pixel is the average of 21 samples spread evenly over 4% of the
 * image width, centered on the pixel. The length is a share of the image, so a thumbnail and the
 * full photo get the same look. Alpha is averaged with the color.
 */
public class MotionBlurFilter extends ShaderFilter {

    public MotionBlurFilter() {
        super("" +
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
                        + "precision mediump float;\n"
                        + "\n"
                        + "varying vec2                texCoord;\n"
                        + "uniform sampler2D           iChannel0;\n"
                        + "\n"
                        + "void main() {\n"
                        + "    vec4 sum = vec4(0.0);\n"
                        + "    for (int i = -10; i <= 10; i++) {\n"
                        + "        sum += texture2D(iChannel0, texCoord + vec2(float(i) * 0.002, 0.0));\n"
                        + "    }\n"
                        + "    gl_FragColor = sum / 21.0;\n"
                        + "}");
    }

}
