package render;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

/**
 * Renders a bitmap through GPUImage filters off screen. One filter is used as it is, several run
 * in a GPUImageFilterGroup in the order they were added, and none passes the image through
 * unchanged.
 */
public class FilterPipeline {

	private final GPUImage gpuImage;
	private final List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
	private Bitmap input;

	public FilterPipeline(Context context) {
		gpuImage = new GPUImage(context);
	}

	public void addFilter(GPUImageFilter filter) {
		filters.add(filter);
	}

	public void setInput(Bitmap bitmap) {
		input = bitmap;
	}

	public Bitmap process() {
		if (filters.isEmpty())
			gpuImage.setFilter(new GPUImageFilter());
		else if (filters.size() == 1)
			gpuImage.setFilter(filters.get(0));
		else
			gpuImage.setFilter(new GPUImageFilterGroup(filters));
		return gpuImage.getBitmapWithFilterApplied(input);
	}

	public void release() {
		gpuImage.deleteImage();
		filters.clear();
		input = null;
	}
}
