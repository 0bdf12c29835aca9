package com.melsalio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.melsalio.services.ServiceOdaCad;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Shared by the tests: the server stand-in, the service binding the host gives, and waiting for async work. */
public final class TestSupport {
	private TestSupport() {
	}

	/** Starts the server stand-in on 127.0.0.1:80 over a fresh data folder. */
	public static StubServer startServer(File data) throws Exception {
		return StubServer.start(data, 80);
	}

	public static File tempDir() throws Exception {
		return Files.createTempDirectory("minicad").toFile();
	}

	public static File write(File file, byte[] data) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	/** Creates ServiceOdaCad and lets bindService reach it, as the Android host would. */
	public static ServiceOdaCad bindService() {
		ServiceOdaCad service = Robolectric.buildService(ServiceOdaCad.class).create().get();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, ServiceOdaCad.class), service.onBind(null));
		return service;
	}

	/** Runs the main looper until the condition holds or the time runs out. */
	public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return condition.call();
	}
}
