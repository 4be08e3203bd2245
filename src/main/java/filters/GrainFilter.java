package filters;

import android.opengl.GLES20;

import app.filters.ShaderFilter;

/**
 * Film grain: each pixel takes its color from a random spot up to grainSize / 2 away (in texture
 * units, so the grain scales with the image) and gets a random brightness shift of up to
 * noiseLevel / 2. The noise is a hash of the texture coordinate, so the same image always gets
 * the same grain. Alpha is kept.
 */
public class GrainFilter extends ShaderFilter {

    private int grainSizeLocation;
    private int noiseLevelLocation;

    private float grainSize;
    private float noiseLevel;

    public GrainFilter() {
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
                        + "precision highp float;\n"
                        + "\n"
                        + "varying vec2                texCoord;\n"
                        + "uniform sampler2D           iChannel0;\n"
                        + "uniform float               grainSize;\n"
                        + "uniform float               noiseLevel;\n"
                        + "\n"
                        + "float rand(vec2 co) {\n"
                        + "    return fract(sin(dot(co, vec2(12.9898, 78.233))) * 43758.5453);\n"
                        + "}\n"
                        + "\n"
                        + "void main() {\n"
                        + "    vec2 offset = vec2(rand(texCoord), rand(texCoord.yx)) - 0.5;\n"
                        + "    vec4 srcColor = texture2D(iChannel0, texCoord + offset * grainSize);\n"
                        + "    float noise = (rand(texCoord + offset) - 0.5) * noiseLevel;\n"
                        + "    gl_FragColor = vec4(srcColor.rgb + noise, srcColor.a);\n"
                        + "}");
    }

    @Override
    public void onInit() {
        super.onInit();
        grainSizeLocation = GLES20.glGetUniformLocation(getProgram(), "grainSize");
        noiseLevelLocation = GLES20.glGetUniformLocation(getProgram(), "noiseLevel");
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();
        setGrainSize(grainSize);
        setNoiseLevel(noiseLevel);
    }

    public void setGrainSize(float grainSize) {
        this.grainSize = grainSize;
        setFloat(grainSizeLocation, grainSize);
    }

    public void setNoiseLevel(float noiseLevel) {
        this.noiseLevel = noiseLevel;
        setFloat(noiseLevelLocation, noiseLevel);
    }

}
