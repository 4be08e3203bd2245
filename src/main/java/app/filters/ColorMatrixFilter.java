/*
 * Recolours each pixel by multiplying its RGBA value by a 4×4 colour matrix and mixing the result
 * with the original by an intensity factor. Concrete subclasses pick the matrix and intensity
 * through the constructor. Both values are kept in fields and re-uploaded in onPreDraw on every
 * draw, after onInit has found both uniform locations.
 */
package app.filters;

import android.opengl.GLES20;

public abstract class ColorMatrixFilter extends ShaderFilter {

    private int colorMatrixLocation;
    private int intensityLocation;

    private float[] colorMatrix;
    private float intensity;

    /**
     * The shader computes textureColor * colorMatrix, treating the colour as a row vector, then
     * outputs intensity*result + (1 - intensity)*original. Intensity 1 gives the full matrix
     * effect, 0 the unchanged image, and 0.25 a quarter of the way between them.
     */
    public ColorMatrixFilter(float intensity, final float[] colorMatrix) {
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
                "" +
                        "varying highp vec2 texCoord;\n" +
                        "\n" +
                        "uniform sampler2D iChannel0;\n" +
                        "\n" +
                        "uniform lowp mat4 colorMatrix;\n" +
                        "uniform lowp float intensity;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    lowp vec4 textureColor = texture2D(iChannel0, texCoord);\n" +
                        "    lowp vec4 outputColor = textureColor * colorMatrix;\n" +
                        "    \n" +
                        "    gl_FragColor = (intensity * outputColor) + ((1.0 - intensity) * textureColor);\n" +
                        "}");

        this.intensity = intensity;
        // Keeps the caller's array reference, so later changes to that array show up at the next
        // onPreDraw.
        this.colorMatrix = colorMatrix;
    }

    @Override
    public void onInit() {
        super.onInit();
        colorMatrixLocation = GLES20.glGetUniformLocation(getProgram(), "colorMatrix");
        intensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();
        setIntensity(intensity);
        setColorMatrix(colorMatrix);
    }

    public void setColorMatrix(float[] colorMatrix) {
        this.colorMatrix = colorMatrix;
        setUniformMatrix4f(colorMatrixLocation, colorMatrix);
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
        setFloat(intensityLocation, intensity);
    }

}
