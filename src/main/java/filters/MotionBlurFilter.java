/*
 * Feeds the blur shader's iResolution uniform. onInit finds the uniform's location in the built
 * program, and setResolution stores a size and sends it. onInitialized sends the stored size
 * again, so a size set before the filter is initialized still reaches the shader.
 */
package filters;

import android.opengl.GLES20;

import app.filters.ShaderFilter;

/**
 * Horizontal motion blur: each pixel is the average of 21 samples 2 pixels apart, reaching 20
 * pixels to each side. Pixels are measured against iResolution, the image size given to
 * setResolution. Alpha is averaged with the color.
 */
public class MotionBlurFilter extends ShaderFilter {

    /**
     * The last size given to setResolution, both 0 until then. They are kept so onInitialized can
     * send them again once the program and uniform location exist.
     */
    private float width;
    private float height;

    private int resolutionLocation;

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
                        + "uniform vec3                iResolution;\n"
                        + "uniform sampler2D           iChannel0;\n"
                        + "\n"
                        + "void main() {\n"
                        + "    vec4 sum = vec4(0.0);\n"
                        + "    for (int i = -10; i <= 10; i++) {\n"
                        + "        sum += texture2D(iChannel0, texCoord + vec2(float(i) * 2.0 / iResolution.x, 0.0));\n"
                        + "    }\n"
                        + "    gl_FragColor = sum / 21.0;\n"
                        + "}");
    }

    @Override
    public void onInit() {
        super.onInit();
        // This lookup needs the program that super.onInit builds, so it must come after that call.
        resolutionLocation = GLES20.glGetUniformLocation(getProgram(), "iResolution");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setResolution(width, height);
    }

    public void setResolution(float width, float height) {
        this.width = width;
        this.height = height;
        // The z of 1 only fills the vec3 the shader declares, and the shader reads only x. At a
        // width of 1080, each sample step is 2 / 1080 texture units, so the outermost sample lies
        // 20 pixels away.
        setFloatVec3(resolutionLocation, new float[] {this.width, this.height, 1.0f});
    }

}
