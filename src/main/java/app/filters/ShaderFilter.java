package app.filters;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Base of the app's shader filters, run by GPUImage. The shaders name the texture coordinate
 * attribute inputtexCoord and the input sampler iChannel0; the constructor renames them to
 * inputTextureCoordinate and inputImageTexture, the names GPUImageFilter binds. onPreDraw runs
 * before every draw, when the output size is known, and its uniform updates apply to that draw.
 */
public class ShaderFilter extends GPUImageFilter {

    public ShaderFilter(String vertexShader, String fragmentShader) {
        super(vertexShader.replace("inputtexCoord", "inputTextureCoordinate"),
                fragmentShader.replace("iChannel0", "inputImageTexture"));
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        onPreDraw();
        super.onDraw(textureId, cubeBuffer, textureBuffer);
    }

    public void onPreDraw() {
    }

}
