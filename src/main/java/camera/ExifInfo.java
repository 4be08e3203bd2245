package camera;

import android.content.Context;
import android.media.ExifInterface;
import android.os.Build;

import com.selsara.Common.TimeStamp;

/**
 * EXIF fields for a saved JPEG: the orientation is the TimeStamp value (1, normal, until set),
 * the date-time is formatTime(), taken when the object is made or updated, and make and model
 * come from the device.
 */
public class ExifInfo extends TimeStamp {

	public String make = Build.MANUFACTURER;
	public String model = Build.MODEL;

	public ExifInfo(Context context) {
		setOrientation(ExifInterface.ORIENTATION_NORMAL);
		updateToNow();
	}
}
