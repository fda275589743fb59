/*
 * Opens one screen by its class name, found by reflection. A class that is an Activity is started
 * with an Intent, and scene transitions are used when shared views are given. Any other class is
 * made with its no-argument constructor and given the activity through runIntent. A class, method
 * or constructor that cannot be found is logged, not thrown.
 */
package com.mivorio.dev741423.app815145;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the screen named by a class name of R.array.activity_000_classes. A class that is not an
 * Activity (the PDF openers) is run through its runIntent(Context) method.
 */
public class ActivityLauncher {

	private static final String TAG = "ActivityLauncher";

	@SafeVarargs
	public static void start(Activity activity, String className, Pair<View, String>... sharedElements) {
		try {
			Class<?> target = Class.forName(className);
			if (!Activity.class.isAssignableFrom(target)) {
				// An exception thrown inside runIntent arrives wrapped in
				// InvocationTargetException, which is a ReflectiveOperationException, so it is
				// logged below as well.
				target.getMethod("runIntent", Context.class).invoke(target.newInstance(), activity);
				return;
			}

			// The framework refuses a shared element without a view or a name.
			List<Pair<View, String>> pairs = new ArrayList<>();
			for (Pair<View, String> pair : sharedElements)
				if (pair.first != null && pair.second != null)
					pairs.add(pair);
			// Options stay null when no pair is complete, and the screen then opens without a
			// shared-element transition.
			Bundle options = null;
			if (!pairs.isEmpty())
				options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, pairs.toArray(new Pair[pairs.size()])).toBundle();
			ActivityCompat.startActivity(activity, new Intent(activity, target), options);
		} catch (ReflectiveOperationException e) {
			Log.e(TAG, "Unable to open " + className, e);
		}
	}
}
