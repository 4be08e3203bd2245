/*
 * Shows the image in grey except for strongly red areas, which keep their colour; alpha is forced
 * to 1 and no uniforms are used.
 */
package app.filters;

public class RedEmphasisFilter extends ShaderFilter {

    public RedEmphasisFilter() {
        // The colour weight is smoothstep(0.5, 0.9, red) with no extra scaling. Red at or below
        // 0.5 gives pure luminance grey, and 0.9 or above gives the untouched colour. Red 0.7
        // gives weight 0.5, an even mix of grey and source. Compared with the green variant, the
        // ramp starts higher and is never boosted past its smoothstep value.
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

                //GLSL 빨간색 채도 강조
                ""
                        + ""
                        + "precision mediump float;\n"
                        + "varying vec2 texCoord;\n"
                        + "uniform sampler2D iChannel0;\n"
                        + "\n"
                        + "void main() {\n"
                        + "    vec4 srcColor = texture2D(iChannel0, texCoord);\n"
                        + "\n"
                        + "    float gray = dot(srcColor.rgb, vec3(0.299, 0.587, 0.114));\n"
                        + "    float redEmphasis = smoothstep(0.5, 0.9, srcColor.r); // 빨간색 강조 기준 설정\n"
                        + "\n"
                        + "    vec3 resultColor = mix(vec3(gray), srcColor.rgb, redEmphasis); // 빨간색을 강조하고 나머지는 회색으로\n"
                        + "    gl_FragColor = vec4(resultColor, 1.0);\n"
                        + "}"
        );

    }
}
