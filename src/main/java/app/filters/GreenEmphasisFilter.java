/*
 * Desaturates the image to grey except where the green channel is strong; those areas keep their
 * colour. It has no uniforms, so it adds nothing to the base ShaderFilter setup.
 */
package app.filters;

public class GreenEmphasisFilter extends ShaderFilter {

    public GreenEmphasisFilter() {
        // The blend weight rises smoothly as green goes from 0.3 to 0.8, is multiplied by 1.8 and
        // clamped to 1, so full colour is reached once the smoothstep value passes about 0.56. For
        // green 0.55 the smoothstep gives 0.5, scaled to 0.9, leaving the pixel 90% source colour
        // and 10% grey. Alpha is always set to 1.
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

                //GLSL 초록색 채도 강조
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
                        + "    float greenEmphasis = smoothstep(0.3, 0.8, srcColor.g); // 초록색 강조 범위를 넓힘\n"
                        + "    greenEmphasis = greenEmphasis * 1.8; // 초록색 강조를 더 강화\n"
                        + "\n"
                        + "    vec3 resultColor = mix(vec3(gray), srcColor.rgb, clamp(greenEmphasis, 0.0, 1.0)); // 초록색을 강조하고 나머지는 회색으로\n"
                        + "    gl_FragColor = vec4(resultColor, 1.0);\n"
                        + "}"
        );

    }
}
