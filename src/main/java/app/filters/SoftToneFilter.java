/*
 * Lightens and tints each frame by sending every colour channel through the same piecewise-linear
 * curve, with a per-channel constant setting the knee and the top of the curve. Alpha is forced to
 * 1. It has no uniforms, so nothing beyond the base ShaderFilter setup is needed.
 */
package app.filters;

public class SoftToneFilter extends ShaderFilter {

    public SoftToneFilter() {
        // func1 raises dark values with slope 1.5 up to a/2 - 0.078, compresses the rest with
        // slope 0.5, then adds 0.078 and clamps to [0, 1]. For red, a = 248/256 = 0.96875 puts the
        // knee at about 0.406. An input of 0.2 lies below it and becomes 0.2*1.5 + 0.078 + 0.078 =
        // 0.456.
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
                + "const float r=248.0/256.0;\n"
                + "const float g=229.0/256.0;\n"
                + "const float b=220.0/256.0;\n"
                + "\n"
                + "float func1(float a, float x) {\n"
                + "    float res = x;\n"
                + "\n"
                + "    if (x <= a/2.0 - 0.078){\n"
                + "        res = x*3.0/2.0 + 0.078;\n"
                + "    }else{\n"
                + "        res = x/2.0 + a/2.0;\n"
                + "    }\n"
                + "\n"
                + "    return (clamp(res+0.078, 0.0, 1.0));\n"
                + "}\n"
                + "\n"
                + "void main() {\n"
                + "    vec4 srcColor = texture2D(iChannel0, texCoord);\n"
                + "    vec3 ncol = srcColor.rgb;\n"
                + "\n"
                + "    ncol.r = func1(r, ncol.r);\n"
                + "    ncol.g = func1(g, ncol.g);\n"
                + "    ncol.b = func1(b, ncol.b);\n"
                + "\n"
                + "   gl_FragColor = vec4(ncol, 1.0);\n"
                + "}"
        );
    }

}
