// Stands in for the crop library's crop screen. It shows nothing: it crops the source image at once
// to the largest centred rectangle of the requested aspect (the whole image when the aspect is 0),
// scales it to the output size when one is set and scaling is on, and writes a JPEG to the output
// Uri. Face detection is not done.
package com.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImage extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bitmap source = null;
		try (InputStream in = getContentResolver().openInputStream(intent.getData())) {
			source = BitmapFactory.decodeStream(in);
		} catch (IOException | RuntimeException e) {
		}
		if (source == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		int w = source.getWidth(), h = source.getHeight();
		int aspectX = intent.getIntExtra("aspectX", 0), aspectY = intent.getIntExtra("aspectY", 0);
		if (aspectX > 0 && aspectY > 0) {
			if (w * aspectY > h * aspectX) w = h * aspectX / aspectY;
			else h = w * aspectY / aspectX;
		}
		Bitmap crop = Bitmap.createBitmap(source, (source.getWidth() - w) / 2, (source.getHeight() - h) / 2, w, h);
		int outputX = intent.getIntExtra("outputX", 0), outputY = intent.getIntExtra("outputY", 0);
		if (outputX > 0 && outputY > 0 && intent.getBooleanExtra("scale", true)) {
			crop = Bitmap.createScaledBitmap(crop, outputX, outputY, true);
		}
		Uri out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream os = "file".equals(out.getScheme()) ? new FileOutputStream(out.getPath())
				: getContentResolver().openOutputStream(out)) {
			setResult(crop.compress(Bitmap.CompressFormat.JPEG, intent.getIntExtra("outputQuality", 100), os) ? RESULT_OK : RESULT_CANCELED);
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
