package filters;

import app.filters.ShaderFilter;

/**
 * Thermal camera look: the Rec. 601 luma of each pixel picks a color on a heat scale, blue for
 * black, yellow for mid gray and red for white, with straight blends in between. Alpha is kept.
 */
public class ThermalFilter extends ShaderFilter {

    public ThermalFilter() {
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
                        + "    vec4 srcColor = texture2D(iChannel0, texCoord);\n"
                        + "    float gray = dot(srcColor.rgb, vec3(0.299, 0.587, 0.114));\n"
                        + "    vec3 cold = mix(vec3(0.0, 0.0, 1.0), vec3(1.0, 1.0, 0.0), gray * 2.0);\n"
                        + "    vec3 hot = mix(vec3(1.0, 1.0, 0.0), vec3(1.0, 0.0, 0.0), gray * 2.0 - 1.0);\n"
                        + "    gl_FragColor = vec4(gray < 0.5 ? cold : hot, srcColor.a);\n"
                        + "}");
    }

}
