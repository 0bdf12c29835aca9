// Stand-in for the zxing decoding glue: runs on the main looper, asks the camera for preview frames
// and decodes them with zxing core on a separate decode thread; a result goes to
// CaptureActivity.handleDecode, a frame without a code asks for the next one.
package com.zxing.library.decoding;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.melsalio.R;
import com.melsalio.activitys.CaptureActivity;
import com.zxing.library.camera.CameraManager;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

public class CaptureActivityHandler extends Handler {
	private static final long NEXT_FRAME_DELAY = 200L;
	private static final int PREVIEW = 0, SUCCESS = 1, DONE = 2;

	private final CaptureActivity activity;
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;
	private int state;

	public CaptureActivityHandler(CaptureActivity activity, Vector<BarcodeFormat> decodeFormats,
			String characterSet) {
		super(Looper.getMainLooper());
		this.activity = activity;
		final MultiFormatReader reader = new MultiFormatReader();
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (decodeFormats != null) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		reader.setHints(hints);
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.quit) {
					Looper.myLooper().quit();
				} else if (msg.what == R.id.decode) {
					PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource((byte[]) msg.obj,
							msg.arg1, msg.arg2, 0, 0, msg.arg1, msg.arg2, false);
					try {
						Result result = reader.decodeWithState(new BinaryBitmap(
								new HybridBinarizer(source)));
						Message.obtain(CaptureActivityHandler.this, R.id.decode_succeeded, result)
								.sendToTarget();
					} catch (ReaderException e) {
						Message.obtain(CaptureActivityHandler.this, R.id.decode_failed).sendToTarget();
					} finally {
						reader.reset();
					}
				}
			}
		};
		state = SUCCESS;
		CameraManager.get().startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == R.id.decode_succeeded) {
			state = SUCCESS;
			try {
				// The barcode image argument is always null in this stub, unlike the zxing glue,
				// which passes a bitmap of the decoded frame.
				activity.handleDecode((Result) msg.obj, null);
			} catch (Exception e) {
				Log.e("CaptureActivityHandler", "handleDecode failed", e);
			}
		} else if (msg.what == R.id.decode_failed) {
			// A failed frame asks for the next one only after 200 ms here, unlike the zxing glue,
			// which requests the next preview frame at once.
			sendEmptyMessageDelayed(R.id.restart_preview, NEXT_FRAME_DELAY);
		} else if (msg.what == R.id.restart_preview && state == PREVIEW) {
			CameraManager.get().requestPreviewFrame(decodeHandler, R.id.decode);
		}
	}

	/** Starts decoding again after a result; does nothing while a scan is running. */
	public void restartPreviewAndDecode() {
		if (state == SUCCESS) {
			state = PREVIEW;
			CameraManager.get().requestPreviewFrame(decodeHandler, R.id.decode);
			activity.drawViewfinder();
		}
	}

	public void quitSynchronously() {
		state = DONE;
		CameraManager.get().stopPreview();
		Message.obtain(decodeHandler, R.id.quit).sendToTarget();
		try {
			decodeThread.join();
		} catch (InterruptedException e) {
			// leave the thread to end by itself
		}
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
		removeMessages(R.id.restart_preview);
	}
}
