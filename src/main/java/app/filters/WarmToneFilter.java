/*
 * Applies the same per-channel piecewise-linear tone curve as the soft-tone filter, but with a
 * higher red constant and lower green and blue constants. Blue is therefore lifted less at the
 * top, and its knee comes earlier. The shader reads no uniforms, and output alpha is always 1.
 */
package app.filters;

public class WarmToneFilter extends ShaderFilter {

    public WarmToneFilter() {
        // For blue, a = 173/256 ≈ 0.676 puts the knee at 0.338 - 0.078 ≈ 0.260. An input of 0.5
        // lies above it, giving 0.5/2 + 0.338 = 0.588, and the final + 0.078 yields about 0.666.
        // White input maps to 0.5 + 0.338 + 0.078 ≈ 0.916 for blue, but red reaches about 1.074
        // and clamps to 1.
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
                        + "precision mediump float;\n"
                        + "\n"
                        + "varying vec2                texCoord;\n"
                        + "uniform sampler2D           iChannel0;\n"
                        + "\n"
                        + "const float r=254.0/256.0;\n"
                        + "const float g=222.0/256.0;\n"
                        + "const float b=173.0/256.0;\n"
                        + "\n"
                        + "float func1(float a, float x) {\n"
                        + "    float res = x;\n"
                        + "\n"
                        + "    if (x <= a/2.0 - 0.078){\n"
                        + "        res = x*3.0/2.0 + 0.078;\n"
                        + "    }else{\n"
                        + "        res = x/2.0 + a/2.0;\n"
                        + "    }\n"
                        + "    \n"
                        + "    return (clamp(res+0.078, 0.0, 1.0));\n"
                        + "}                           \n"
                        + "\n"
                        + "void main() {\n"
                        + "    vec4 srcColor = texture2D(iChannel0, texCoord);\n"
                        + "    vec3 ncol = srcColor.rgb;\n"
                        + "\n"
                        + "    ncol.r = func1(r, ncol.r);\n"
                        + "    ncol.g = func1(g, ncol.g);\n"
                        + "    ncol.b = func1(b, ncol.b);\n"
                        + "\n"
                        + "    gl_FragColor = vec4(ncol, 1.0);\n"
                        + "}"
        );
    }

}
