package com.melsalio.views;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.eltalia.android.TeighaDWGJni;
import com.melsalio.activitys.BroadcastActivity;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL view the native renderer draws the drawing into. Renderer calls run on the GL thread.
 */
public class ViewRender extends GLSurfaceView {

	public ViewRender(Context context, AttributeSet attrs) {
		super(context, attrs);
		setRenderer(new Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				TeighaDWGJni.sizeChanged(width, height);
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				TeighaDWGJni.renderFrame();
			}
		});
	}

	/**
	 * Called once the drawing is open: creates the renderer at the view's size (the size of its
	 * surface frame, which a host without a real surface leaves unset) and announces
	 * TYPE_RENDER_FINISH, or TYPE_CREATE_RENDER_FAIL when it can't be created.
	 */
	public void openFileFinish() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				boolean ok = TeighaDWGJni.createRenderer(getWidth(), getHeight());
				Intent intent = new Intent(BroadcastActivity.BROADCAST_MSG);
				intent.putExtra(BroadcastActivity.BROADCAST_TYPE,
						ok ? BroadcastActivity.TYPE_RENDER_FINISH
								: BroadcastActivity.TYPE_CREATE_RENDER_FAIL);
				getContext().sendBroadcast(intent);
			}
		});
	}
}
