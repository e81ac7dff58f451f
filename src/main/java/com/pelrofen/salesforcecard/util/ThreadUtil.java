/*
 * Provides one shared background HandlerThread, started when the class loads, and a main-thread
 * Handler. Both run methods execute the runnable inline when already on the target thread and post
 * it otherwise. A posted runnable runs after work already queued on that thread.
 */
package com.pelrofen.salesforcecard.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

public class ThreadUtil {

	static final HandlerThread workerThread = new HandlerThread("worker-thread");
	static final Handler workerHandler;

	static {
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper());
	}

	public static Handler getWorkerHandler() {
		return workerHandler;
	}

	public static void runOnWorkerThread(Runnable runnable) {
		// Comparing thread ids lets a call made from the worker itself run at once instead of
		// queuing behind the current task.
		if (workerThread.getThreadId() == Process.myTid()) {
			runnable.run();
		} else {
			workerHandler.post(runnable);
		}

	}

	/**
	 * An instance field, so getMainHandler and runOnMainThread need a ThreadUtil object, unlike
	 * the static worker methods.
	 */
	Handler mainHandler = new Handler(Looper.getMainLooper());

	public Handler getMainHandler() {
		return mainHandler;
	}

	public void runOnMainThread(Runnable runnable) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mainHandler.post(runnable);
		} else {
			runnable.run();
		}

	}

}
