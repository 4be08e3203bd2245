/*
 * Produces the colour negative of each frame by replacing every RGB channel with 1 minus its value
 * while keeping the source alpha. It has no uniforms of its own, so it adds nothing to the base
 * init or draw steps.
 */
package app.filters;

public class InvertFilter extends ShaderFilter {

    public InvertFilter() {
        // A channel of 0.2 becomes 0.8 and pure black becomes white. Applying the filter twice
        // returns the original colour.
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
                "" +
                        "varying highp vec2 texCoord;\n" +
                        "\n" +
                        "uniform sampler2D iChannel0;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    lowp vec4 textureColor = texture2D(iChannel0, texCoord);\n" +
                        "    \n" +
                        "    gl_FragColor = vec4((1.0 - textureColor.rgb), textureColor.w);\n" +
                        "}"
        );
    }

}
