/*
 * Installs itself as the process-wide uncaught-exception handler and handles each crash in a fixed
 * order. It turns the throwable into text, writes it to a timestamped file in the app's external
 * files directory, posts it through CardDatabase, waits three seconds, then hands off to the
 * previous handler or kills the process. init() must run before any crash, since it sets the
 * context, log directory and saved handler that uncaughtException uses. getInstance() creates the
 * shared instance lazily without synchronization.
 */
package com.pelrofen.salesforcecard.util;

import android.content.Context;
import android.os.Process;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import com.pelrofen.salesforcecard.model.CardDatabase;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * The handler installed before init(). It can be null, in which case the process ends itself.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	private static CrashHandler instance;
	private String logDir;
	private Context context;

	public static CrashHandler getInstance() {
		if(instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	/**
	 * Prints the throwable's trace into a StringWriter, then walks the getCause() chain and prints
	 * each cause into the same writer, returning all of the accumulated text.
	 */
	private String buildStackTrace(Throwable throwable) {

		StringBuffer sb = new StringBuffer();
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);

		Throwable cause = throwable.getCause();
		while (cause != null) {
			cause.printStackTrace(pw);
			cause = cause.getCause();
		}

		pw.close();
		String stackTraceString = sw.toString();

		sb.append(stackTraceString);

		return sb.toString();
	}

	private boolean writeLogFile(String stackTraceString) {
		// The file is named by System.currentTimeMillis() plus ".txt". A write failure is only
		// printed, so the upload still goes ahead.
		try (FileOutputStream os = new FileOutputStream(this.logDir + File.separator + System.currentTimeMillis() + ".txt")) {
			// getBytes() encodes with the platform default charset.
			os.write(stackTraceString.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}

	private void uploadLog(String stackTraceString) {
		// CardDatabase.release() may have dropped the instance init() set up; a fresh one needs init again.
		CardDatabase.getInstance().init(context);
		CardDatabase.getInstance().uploadCrashLog(stackTraceString, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				LogUtil.logError("uploadLog onFailure ---  " + e);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Reading the body as a string consumes it, so it can be read only once.
				String responseStr = response.body().string();
				LogUtil.logError("uploadLog response = " + response);
				LogUtil.logError("uploadLog body = " + responseStr);
			}
		});
	}

	public void init(Context context) {
		// The current default handler is saved before this object replaces it, so the chain can
		// continue after logging.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		CardDatabase.getInstance().init(context);
		this.context = context;
		// getExternalFilesDir(null) can return null when external storage is unavailable, and the
		// getAbsolutePath() call would then throw.
		this.logDir = context.getExternalFilesDir(null).getAbsolutePath();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		String stackTraceString = buildStackTrace(e);

		writeLogFile(stackTraceString);

		uploadLog(stackTraceString);

		try {
			// The upload is asynchronous and is not otherwise awaited, so this pause gives its
			// callback time to run before the process goes down.
			Thread.sleep(3 * 1000);
		} catch (Exception ex) {
			ex.printStackTrace();
			LogUtil.logError("sleep e " + ex);
		}
		//如果系统提供了默认的异常处理器，则交给系统去结束我们的程序，否则就由我们自己结束自己
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(t, e);
		} else {
			Process.killProcess(Process.myPid());
			System.exit(0);
		}
	}

}
