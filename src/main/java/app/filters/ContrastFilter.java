/*
 * Scales each pixel's RGB distance from mid-grey 0.5 by a contrast factor and leaves alpha
 * untouched. The factor is stored in a field and uploaded whenever setContrast is called. It is
 * also re-sent before every draw once onInit has resolved the uniform location.
 */
package app.filters;

import android.opengl.GLES20;

public class ContrastFilter extends ShaderFilter {

    private int contrastLocation;

    private float contrast;

    /**
     * Defaults to contrast 1, for which (x - 0.5)*1 + 0.5 returns every channel unchanged.
     */
    public ContrastFilter() {
        this(1f);
    }

    /**
     * With contrast 2, a channel of 0.7 becomes (0.7 - 0.5)*2 + 0.5 = 0.9 and 0.3 becomes 0.1.
     * Factors below 1 pull colours toward grey.
     */
    public ContrastFilter(float contrast) {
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
                        " \n" +
                        " uniform sampler2D iChannel0;\n" +
                        " uniform lowp float contrast;\n" +
                        " \n" +
                        " void main()\n" +
                        " {\n" +
                        "     lowp vec4 textureColor = texture2D(iChannel0, texCoord);\n" +
                        "     \n" +
                        "     gl_FragColor = vec4(((textureColor.rgb - vec3(0.5)) * contrast + vec3(0.5)), textureColor.w);\n" +
                        " }");

        this.contrast = contrast;
    }

    @Override
    public void onInit() {
        super.onInit();
        contrastLocation = GLES20.glGetUniformLocation(getProgram(), "contrast");
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();

        setContrast(contrast);
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
        setFloat(contrastLocation, contrast);
    }

}
