package filters;

import android.opengl.GLES20;

import app.filters.ShaderFilter;

/**
 * Tilt-shift: a sharp horizontal band across the middle of the image (from 40% to 60% of its
 * height), with the blur growing smoothly above and below it until it is full from 20% and 80%
 * outwards. The blur is an 11x11 box whose samples lie up to 3 pixels apart as that amount grows,
 * reaching up to 15 pixels to each side. Pixels are measured against iResolution, the image size
 * given to setResolution. Alpha is averaged with the color.
 */
public class TiltShiftFilter extends ShaderFilter {

    private float width;
    private float height;

    private int resolutionLocation;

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
                        + "uniform vec3                iResolution;\n"
                        + "uniform sampler2D           iChannel0;\n"
                        + "\n"
                        + "void main() {\n"
                        + "    float amount = smoothstep(0.1, 0.3, abs(texCoord.y - 0.5));\n"
                        + "    vec4 sum = vec4(0.0);\n"
                        + "    for (int x = -5; x <= 5; x++) {\n"
                        + "        for (int y = -5; y <= 5; y++) {\n"
                        + "            sum += texture2D(iChannel0, texCoord + vec2(float(x), float(y)) * 3.0 * amount / iResolution.xy);\n"
                        + "        }\n"
                        + "    }\n"
                        + "    gl_FragColor = sum / 121.0;\n"
                        + "}");
    }

    @Override
    public void onInit() {
        super.onInit();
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
        setFloatVec3(resolutionLocation, new float[] {this.width, this.height, 1.0f});
    }

}
