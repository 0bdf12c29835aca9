/*
 * Runs a camera barcode scanner screen and routes each decoded text by the current scan mode held
 * in initState. The camera opens on the preview surface in onResume or surfaceCreated, whichever
 * finds the surface ready, and closes in onPause. A CaptureActivityHandler decodes frames and
 * calls handleDecode with each result. Mode 1 checks a VIP code by a digit sum and records success
 * in shared preferences. Mode 2 opens a download, file-transfer or browser screen depending on the
 * text's shape. Four navigation buttons restart decoding, switch mode and swap their icons so the
 * chosen one shows pressed.
 */
package com.melsalio.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.melsalio.R;
import com.melsalio.utils.SharedPreferencesUtil;
import com.zxing.library.camera.CameraManager;
import com.zxing.library.decoding.CaptureActivityHandler;
import com.zxing.library.decoding.InactivityTimer;
import com.zxing.library.view.ViewfinderView;

import java.io.IOException;
import java.util.Vector;

/**
 * Scans barcodes with the camera
 * 
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		View.OnClickListener {
	/**
	 * Created only once the camera driver has opened; null means decoding is not running, which
	 * onClick checks through checkCameraHandler before using it.
	 */
	private CaptureActivityHandler handler = null;
	private ViewfinderView viewfinderView = null;
	/**
	 * Tracks whether the preview surface currently exists, so onResume knows whether to open the
	 * camera at once or wait for surfaceCreated.
	 */
	private boolean hasSurface = false;
	private Vector<BarcodeFormat> decodeFormats = null;
	private String characterSet = null;
	private InactivityTimer inactivityTimer = null;
	private MediaPlayer mediaPlayer = null;
	private boolean playBeep = false;
	/**
	 * Applied to both left and right channels of the beep player, so the beep plays at a tenth of
	 * full stream volume.
	 */
	private static final float BEEP_VOLUME = 0.10f;
	private boolean vibrate = false;
	private static final long VIBRATE_DURATION = 200L;
	private SharedPreferencesUtil util = null;
	/**
	 * Scan mode read by handleDecode: 1 checks a VIP code, 2 routes the text to another screen,
	 * and any other value ignores the result.
	 */
	private int initState = 0;
	private TextView textView = null;
	private Button csButton = null;
	private Button vipButton = null;
	private Button tqButton = null;
	private Button urlButton = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.scan_main);
		// CameraManager must be initialised here, before onResume or surfaceCreated call
		// CameraManager.get() to open the driver.
		CameraManager.init(getApplication());
		this.viewfinderView = (ViewfinderView) this
				.findViewById(R.id.viewfinder_view);
		this.hasSurface = false;
		this.inactivityTimer = new InactivityTimer(this);
		this.initDate();

	}

	/**
	 * Initial the views and the scan mode
	 */
	private void initDate() {
		// Preferences wrapper under the name "isVip"; handleDecode stores a successful VIP scan
		// through it and onClick reads it back to pick the hint.
		this.util = new SharedPreferencesUtil("isVip", this);
		this.textView = (TextView) this.findViewById(R.id.ID_SCAN_HINT);
		this.csButton = (Button) this
				.findViewById(R.id.ID_NAVIGATION_FILE_TRANSFER);
		this.vipButton = (Button) this
				.findViewById(R.id.ID_NAVIGATION_VIP_SCAN);
		this.tqButton = (Button) this.findViewById(R.id.ID_NAVIGATION_EXTRACTION);
		this.urlButton = (Button) this.findViewById(R.id.ID_NAVIGATION_URL);

		this.csButton.setOnClickListener(this);
		this.vipButton.setOnClickListener(this);
		this.tqButton.setOnClickListener(this);
		this.urlButton.setOnClickListener(this);
		// The "SCAN" extra picks the launch layout: "1" hides the file-transfer button, and "2"
		// leaves only the file-transfer button with its hint. Both set mode 2.
		String state = this.getIntent().getStringExtra("SCAN");
		if (state.equals("1")) {
			this.initState = 2;
			this.urlButton.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.navigation_cs_press, 0, 0);
			this.csButton.setVisibility(View.GONE);
		}

		if (state.equals("2")) {
			this.initState = 2;
			this.vipButton.setVisibility(View.GONE);
			this.tqButton.setVisibility(View.GONE);
			this.urlButton.setVisibility(View.GONE);
			this.textView.setText(R.string.scan_cs_hiti);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceView surfaceView = (SurfaceView) this
				.findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (this.hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists.
			// Therefore
			// surfaceCreated() won't be called, so init the camera here.
			this.initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		// Null formats and charset are passed to a new CaptureActivityHandler in initCamera.
		this.decodeFormats = null;
		this.characterSet = null;
		this.playBeep = true;
		AudioManager audioService = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		// The beep is only wanted in normal ringer mode; in silent or vibrate mode playBeep stays
		// false, and initBeepSound then creates no player.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			this.playBeep = false;
		}
		this.initBeepSound();
		this.vibrate = true;
		// Every resume, including a return from a launched screen, falls back to mode 2 with the
		// URL button shown pressed.
		this.initState = 2;
		this.urlButton.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.navigation_url_press, 0, 0);
		this.csButton.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.navigation_cs, 0, 0);
		this.vipButton.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.navigation_vip, 0, 0);
		this.tqButton.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.navigation_tq, 0, 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Decoding is stopped and the handler dropped before the driver closes, so the next
		// initCamera builds a fresh handler on the reopened camera.
		if (this.handler != null) {
			this.handler.quitSynchronously();
			this.handler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		this.inactivityTimer.shutdown();
		if (this.mediaPlayer != null) {
			this.mediaPlayer.release();
		}
		super.onDestroy();
	}

	/**
	 * init the camera
	 * 
	 * @param surfaceHolder
	 */
	private void initCamera(final SurfaceHolder surfaceHolder) {
		try {
			// If the camera cannot be opened, the method returns without a handler, and the
			// navigation buttons then only show the camera toast.
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ie) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		if (this.handler == null) {
			this.handler = new CaptureActivityHandler(this, this.decodeFormats,
					this.characterSet);
		}
	}

	/**
	 * check Camera Handle
	 * 
	 * @return int
	 */
	private int checkCameraHandler() {
		// Returns 0 with a long toast while no decode handler exists, otherwise 1.
		if (this.handler == null) {
			Toast.makeText(
					this,
					getApplicationContext().getResources().getString(
							R.string.id_cap_cam), Toast.LENGTH_LONG).show();
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format,
			final int width, final int height) {
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		// Opens the camera only on the first creation, guarding against a second initCamera while
		// the surface is still marked as present.
		if (!this.hasSurface) {
			this.hasSurface = true;
			this.initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		this.hasSurface = false;
	}

	public ViewfinderView getViewfinderView() {
		return this.viewfinderView;
	}

	public Handler getHandler() {
		return this.handler;
	}

	public void drawViewfinder() {
		this.viewfinderView.drawViewfinder();
	}

	/*
	 * Handles a decoded barcode according to the current scan mode
	 */
	public void handleDecode(final Result result, final Bitmap barcode)
			throws Exception {
		// Feedback comes first, so the user hears and feels every decode whatever the mode does
		// with it.
		this.inactivityTimer.onActivity();
		this.playBeepSoundAndVibrate();
		switch (this.initState) {
			case 1:
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				if (barcode == null) {
					dialog.setIcon(null);
				} else {
					Drawable drawable = new BitmapDrawable(barcode);
					dialog.setIcon(drawable);
				}
				String text = result.getText();
					try {
						// VIP code: the first nine digits must sum to 52
						String scanNmu = text.substring(0, 9);
						int Num = 0;
						int order[] = new int[scanNmu.length()];
						for (int i = 0; i < scanNmu.length(); i++) {
							order[i] = Integer.parseInt(scanNmu.substring(i, i+1));
							Num+=order[i];
						}
						if(Num == 52){
							this.textView
							.setText(this.getResources().getString(R.string.scan_ok));
							// Success does not restart decoding, so scanning stays paused on the
							// OK hint until a button is pressed.
							this.util.isVip(true);
						}else{
							this.textView
							.setText(this.getResources().getString(R.string.scan_fail));
							if (this.handler != null) {
								this.handler.restartPreviewAndDecode();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						dialog.setMessage(R.string.scan_fail);
					}
				break;
			case 2:
				String dwgInfo = result.getText();
				if (dwgInfo.indexOf(".dwg") != -1 && dwgInfo.length() >= 32) {
					String dwgcode = dwgInfo.substring(26, 32);
					Intent intent_scan = new Intent(this,
							ActivityDownFile.class);
					intent_scan.putExtra("com.melsalio.CODESCAN", true);
					intent_scan.putExtra("com.melsalio.EVERYDAY_CODE",
							dwgcode);
					this.startActivity(intent_scan);
					this.finish();
				} else if (dwgInfo.length() == 6) {
					Intent intent_transfer = new Intent(this,
							FileTransferActivity.class);
					intent_transfer.putExtra("xml", dwgInfo);
					this.startActivity(intent_transfer);
					this.finish();

				} else if (dwgInfo.indexOf("http://") != -1) {
					Intent intent = new Intent(this, ActivityBrowser.class);
					intent.putExtra("URL", dwgInfo);
					this.startActivity(intent);
					this.finish();
				} else {
					this.textView.setText(this.getResources().getString(
							R.string.scan_download_error_hiti));
					if (this.handler != null) {
						this.handler.restartPreviewAndDecode();
					}
				}

				break;
			default:
				break;
		}
	}

	/**
	 * Init beep init
	 */
	private void initBeepSound() {
		// The player is created once and kept across resumes; if the raw beep cannot be loaded it
		// is set back to null, and playBeepSoundAndVibrate then skips the sound.
		if (this.playBeep && this.mediaPlayer == null) {
			// Play the beep on the music stream.
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			this.mediaPlayer = new MediaPlayer();
			this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			this.mediaPlayer.setOnCompletionListener(this.beepListener);

			AssetFileDescriptor file = this.getResources().openRawResourceFd(
					R.raw.beep);
			try {
				this.mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				this.mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				this.mediaPlayer.prepare();
			} catch (IOException e) {
				this.mediaPlayer = null;
			}
		}
	}

	private void playBeepSoundAndVibrate() {
		if (this.playBeep && this.mediaPlayer != null) {
			this.mediaPlayer.start();
		}
		if (this.vibrate) {
			Vibrator vibrator = (Vibrator) this
					.getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(final MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};

	@Override
	public void onClick(final View v) {
		// Every branch uses the handler to restart decoding, so clicks are ignored, apart from the
		// toast, while the camera is not running.
		if (this.checkCameraHandler() != 0) {
			switch (v.getId()) {
				case R.id.ID_NAVIGATION_FILE_TRANSFER:
					this.handler.restartPreviewAndDecode();
					this.initState = 2;
					this.textView.setText(R.string.scan_cs_hiti);
					this.csButton.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.navigation_cs_press, 0, 0);
					this.vipButton.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.navigation_vip, 0, 0);
					this.tqButton.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.navigation_tq, 0, 0);
					this.urlButton.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.navigation_url, 0, 0);
					break;
				case R.id.ID_NAVIGATION_VIP_SCAN:
					this.handler.restartPreviewAndDecode();
					this.initState = 1;
					// The hint depends on the stored VIP flag, so an earlier successful scan
					// changes the prompt.
					if (this.util.getIsVip()) {
						this.textView.setText(R.string.scan_vip_hiti);
					} else {
						this.textView.setText(R.string.scan_hiti);

					}
					this.csButton.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.navigation_cs, 0, 0);
					this.vipButton.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.navigation_vip_press, 0, 0);
					this.tqButton.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.navigation_tq, 0, 0);
					this.urlButton.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.navigation_url, 0, 0);
					break;
				case R.id.ID_NAVIGATION_URL:
					this.handler.restartPreviewAndDecode();
					this.initState = 2;
					this.textView.setText("");
					this.urlButton.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.navigation_url_press, 0, 0);
					this.csButton.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.navigation_cs, 0, 0);
					this.vipButton.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.navigation_vip, 0, 0);
					this.tqButton.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.navigation_tq, 0, 0);
					break;
				case R.id.ID_NAVIGATION_EXTRACTION:
					this.handler.restartPreviewAndDecode();
					this.csButton.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.navigation_cs, 0, 0);
					this.vipButton.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.navigation_vip, 0, 0);
					
					this.urlButton.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.navigation_url, 0, 0);
					// Opens the download screen with the extraction flag but keeps this activity,
					// so returning resumes it and onResume resets mode 2.
					Intent intent = new Intent(this, ActivityDownFile.class);
					intent.putExtra("com.melsalio.CODETIQU", true);
					this.startActivity(intent);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only the first press of a held Back key finishes; returning false leaves every key,
			// Back included, unconsumed for default handling.
			if (event.getRepeatCount() == 0) {
				this.finish();
			}
		}
		return false;
	}

}
