package filters;

import app.filters.ShaderFilter;

/**
 * Tilt-shift: a sharp horizontal band across the middle of the image (from 40% to 60% of its
 * height), with the blur growing smoothly above and below it until it is full from 20% and 80%
 * outwards. The blur is an 11x11 box whose reach grows with that amount, up to 1.5% of the image
 * to each side. Alpha is averaged with the color.
 */
public class TiltShiftFilter extends ShaderFilter {

    public TiltShiftFilter() {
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
                        + "    float amount = smoothstep(0.1, 0.3, abs(texCoord.y - 0.5));\n"
                        + "    vec4 sum = vec4(0.0);\n"
                        + "    for (int x = -5; x <= 5; x++) {\n"
                        + "        for (int y = -5; y <= 5; y++) {\n"
                        + "            sum += texture2D(iChannel0, texCoord + vec2(float(x), float(y)) * 0.003 * amount);\n"
                        + "        }\n"
                        + "    }\n"
                        + "    gl_FragColor = sum / 121.0;\n"
                        + "}");
    }

}
