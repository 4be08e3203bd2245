/*
 * Turns the image into a black-and-white edge map. The fragment shader measures how fast the
 * colour magnitude changes between neighbouring pixels using screen-space derivatives, and paints
 * a pixel white where that change is at least 0.06. Unlike the filters that read the output size,
 * onPreDraw re-sends whatever width and height were last given to setResolution; both hold 0 until
 * a caller sets them.
 */
package app.filters;

import android.opengl.GLES20;

public class GradientEdgeFilter extends ShaderFilter {

    private int resolutionLocation;

    private float width;
    private float height;

    public GradientEdgeFilter() {
        // dFdx and dFdy need the GL_OES_standard_derivatives extension in GLSL ES 1.0. gray is the
        // length of the RGB vector, so it ranges from 0 to about 1.73. step(0.06, ...) yields
        // exactly 0 or 1 per pixel.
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
                        "#extension GL_OES_standard_derivatives : enable\n" +
                        "precision mediump float;\n" +
                        "\n" +
                        "uniform vec3                iResolution;\n" +
                        "uniform sampler2D           iChannel0;\n" +
                        "varying vec2                texCoord;\n" +
                        "\n" +
                        "void mainImage( out vec4 fragColor, in vec2 fragCoord )\n" +
                        "{\n" +
                        "    vec2 uv = fragCoord.xy;\n" +
                        "    vec4 color =  texture2D(iChannel0, fragCoord);\n" +
                        "    float gray = length(color.rgb);\n" +
                        "    fragColor = vec4(vec3(step(0.06, length(vec2(dFdx(gray), dFdy(gray))))), 1.0);\n" +
                        "}\n" +
                        "\n" +
                        "void main() {\n" +
                        "    mainImage(gl_FragColor, texCoord);\n" +
                        "}"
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

        // Uses the stored fields rather than getOutputWidth/getOutputHeight, so the uploaded size
        // changes only through setResolution.
        setResolution(this.width, this.height);
    }

    public void setResolution(float width, float height) {
        this.width = width;
        this.height = height;
        float[] resolution = new float[] {
                this.width,
                this.height,
                1.0f
        };
        setFloatVec3(resolutionLocation, resolution);
    }
}
