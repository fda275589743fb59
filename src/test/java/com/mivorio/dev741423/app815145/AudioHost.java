/*
 * Stands in for the Android host in Robolectric audio tests. The constructor makes every media
 * source 60 seconds long and creates one AudioService and one AudioCacheService, registering their
 * binders for the screens' bind intents. run then repeatedly idles the main looper and hands each
 * started-service intent to its matching instance: the two bound services, one shared
 * FileDownloader, or a new instance of any other class. runUntil repeats run with short sleeps
 * until a condition holds, for work finishing on other threads.
 */
package com.mivorio.dev741423.app815145;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stands in for the Android host's service plumbing in the audio tests: the screens bind one
 * AudioService and one AudioCacheService, and the intents they start run on those, or on a new
 * instance of any other service.
 */
final class AudioHost {

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	final AudioCacheService cacheService;
	/** Downloads run on the downloader's own thread, as on a device. */
	private FileDownloader downloader;
	/**
	 * Rises by one per downloader start, so each of its commands gets a distinct start id.
	 */
	private int startId;

	AudioHost() {
		// Every data source plays for 60000 ms, which the screens show as "1:00".
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
		// Both actions bind this same instance, so starting and playing reach one service.
		audioService = bindable(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
		cacheService = bindable(AudioCacheService.class, "com.mivorio.dev741423.app815145.AudioCache.action.START");
	}

	/**
	 * Creates the service and lets intents with the given actions bind it.
	 */
	private <T extends Service> T bindable(Class<T> serviceClass, String... actions) {
		T service = Robolectric.buildService(serviceClass).create().get();
		for (String action : actions)
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, serviceClass),
					new ComponentName(app, serviceClass), service.onBind(null));
		return service;
	}

	/**
	 * Runs the started services' intents until the main looper is idle and none is left.
	 */
	void run() {
		for (;;) {
			// Idling first lets posted work start more services before the queue is read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
				return;
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName()))
				audioService.onStartCommand(intent, 0, 1);
			else if (name.equals(AudioCacheService.class.getName()))
				cacheService.onStartCommand(intent, 0, 1);
			else if (name.equals(FileDownloader.class.getName()))
				downloader().onStartCommand(intent, 0, ++startId);
			else
				startService(intent, name);
		}
	}

	private FileDownloader downloader() {
		if (downloader == null)
			downloader = Robolectric.buildService(FileDownloader.class).create().get();
		return downloader;
	}

	/**
	 * Runs the started services until the condition holds, for work in the background.
	 */
	void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
		// Gives up after 500 rounds with a 20 ms sleep each, about 10 seconds plus the run time.
		for (int i = 0; i < 500; i++) {
			run();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/**
	 * Runs an IntentService's work here and now, and starts any other service.
	 */
	@SuppressWarnings("unchecked")
	private void startService(Intent intent, String name) {
		try {
			Class<?> service = Class.forName(name);
			// An IntentService's work runs synchronously here; any other service is created and
			// given one start command.
			if (IntentService.class.isAssignableFrom(service))
				Robolectric.buildIntentService((Class<? extends IntentService>) service, intent).create().handleIntent();
			else
				Robolectric.buildService((Class<? extends Service>) service, intent).create().startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			// An unknown class name fails the test.
			throw new AssertionError(e);
		}
	}
}
