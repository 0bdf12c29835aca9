// Stand-in for the zxing camera glue: the camera is a device, so its preview frames come from a
// binary PGM (P5) greyscale image named by the system property "com.zxing.library.camera.preview"
// (the luminance plane of each frame). No property or no file means no camera.
package com.zxing.library.camera;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CameraManager {
	public static final String PREVIEW_PROPERTY = "com.zxing.library.camera.preview";
	private static CameraManager cameraManager = null;
	private File previewFile = null;
	private boolean previewing = false;

	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	public void openDriver(SurfaceHolder holder) throws IOException {
		String path = System.getProperty(PREVIEW_PROPERTY);
		if (path == null || !new File(path).isFile()) {
			throw new IOException("no camera");
		}
		previewFile = new File(path);
	}

	public void closeDriver() {
		previewing = false;
		previewFile = null;
	}

	public void startPreview() {
		previewing = previewFile != null;
	}

	public void stopPreview() {
		previewing = false;
	}

	/** Reads the current frame and sends Message(what, width, height, luminance bytes) to handler. */
	public void requestPreviewFrame(Handler handler, int what) {
		if (!previewing) {
			return;
		}
		try {
			InputStream in = new FileInputStream(previewFile);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			byte[] pgm = out.toByteArray();
			// header: "P5", width, height, maxval (comments start with '#'), one blank, then pixels
			String[] fields = new String[4];
			int pos = 0;
			for (int f = 0; f < 4; f++) {
				while (Character.isWhitespace(pgm[pos]) || pgm[pos] == '#') {
					if (pgm[pos] == '#') {
						while (pgm[pos] != '\n') pos++;
					}
					pos++;
				}
				int start = pos;
				while (!Character.isWhitespace(pgm[pos])) pos++;
				fields[f] = new String(pgm, start, pos - start, "US-ASCII");
			}
			if (!fields[0].equals("P5")) {
				throw new IOException("not a binary PGM (P5) image");
			}
			int width = Integer.parseInt(fields[1]), height = Integer.parseInt(fields[2]);
			byte[] luminance = new byte[width * height];
			System.arraycopy(pgm, pos + 1, luminance, 0, luminance.length);
			handler.obtainMessage(what, width, height, luminance).sendToTarget();
		} catch (IOException e) {
			Log.w("CameraManager", "no preview frame: " + e);
		}
	}
}
