// Stands in for the crop library's intent builder: an explicit intent for CropImage with the
// source image as data and the settings as extras.
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class CropImageIntentBuilder {
	private final int aspectX, aspectY, outputX, outputY;
	private final Uri saveUri;
	private Uri sourceImage;
	private boolean scale = true;
	private boolean doFaceDetection = true;
	private int outputQuality = 100;

	public CropImageIntentBuilder(int aspectX, int aspectY, int outputX, int outputY, Uri saveUri) {
		this.aspectX = aspectX;
		this.aspectY = aspectY;
		this.outputX = outputX;
		this.outputY = outputY;
		this.saveUri = saveUri;
	}

	public CropImageIntentBuilder setSourceImage(Uri sourceImage) {
		this.sourceImage = sourceImage;
		return this;
	}

	public CropImageIntentBuilder setScale(boolean scale) {
		this.scale = scale;
		return this;
	}

	public CropImageIntentBuilder setDoFaceDetection(boolean doFaceDetection) {
		this.doFaceDetection = doFaceDetection;
		return this;
	}

	public CropImageIntentBuilder setOutputQuality(int outputQuality) {
		this.outputQuality = outputQuality;
		return this;
	}

	public Intent getIntent(Context context) {
		return new Intent(context, CropImage.class).setData(sourceImage)
				.putExtra("aspectX", aspectX).putExtra("aspectY", aspectY)
				.putExtra("outputX", outputX).putExtra("outputY", outputY)
				.putExtra("scale", scale).putExtra("faceDetection", doFaceDetection)
				.putExtra("outputQuality", outputQuality).putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
	}
}
