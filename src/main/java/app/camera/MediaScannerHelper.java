/*
 * Asks the platform media scanner to index one file: it opens a connection, requests the scan once
 * connected, and disconnects when the scan completes.
 */
package app.camera;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScannerHelper {
	private Context context;
	private String filePath;
	private MediaScannerConnection connection;

	public MediaScannerHelper(Context context, String filePath) {
		this.context = context;
		this.filePath = filePath;
	}

	public void scanFile() {
		connection = new MediaScannerConnection(context,
				new MediaScannerConnection.MediaScannerConnectionClient() {
					@Override
					public void onMediaScannerConnected() {
						// A null MIME type lets the scanner work out the type from the file
						// extension.
						connection.scanFile(filePath, null);
					}

					@Override
					public void onScanCompleted(String path, Uri uri) {
						connection.disconnect();
					}
				});
		connection.connect();
	}
}
