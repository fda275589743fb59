/*
 * Stores the Application in a static field when the process starts, so code without a Context can
 * get one. getContext returns null until Application.onCreate has run.
 */
package com.mivorio.dev741423.app815145;

import android.app.Application;
import android.content.Context;

/**
 * Gives the parts that have no Context of their own, such as the download cache's map, the app's
 * context.
 */
public class MivorioApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}

	static Context getContext() {
		return context;
	}
}
