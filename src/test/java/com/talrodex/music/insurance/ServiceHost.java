/*
 * Runs the app's services inside a Robolectric test. It keeps one instance per class name, created
 * on first use, and wires AudioService and the cache service into bindService, so screens that
 * bind them receive these instances' binders. A test builds the host before it starts anything. It
 * then calls settle, which delivers started intents and runs the loopers until they are quiet.
 */
package com.talrodex.music.insurance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the app's services under Robolectric as the system would: creates each once, binds the audio and cache services for the
 * screens, delivers the intents they start, and lets every looper finish its work. Each track plays for one second.
 */
final class ServiceHost {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, so computeIfAbsent runs create() only once per service class, and later
	 * intents reach the same instance.
	 */
	private final Map<String, Service> services = new HashMap<>();

	ServiceHost() {
		// Every data source gets the same info with zero preparation delay, so players prepare
		// without reading any real file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// A fresh broadcast manager and cache registry, so nothing from an earlier test's services answers here.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		// onBind(null) is called once here, so every bind gets the binder fixed at construction,
		// and the audio service is created eagerly.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class.getName()).onBind(null));
		// The cache service's binder is registered for that particular START intent.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.talrodex.music.insurance.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class.getName()).onBind(null));
	}

	Service service(String className) {
		return services.computeIfAbsent(className, name -> {
			try {
				// A name that is not a Service subclass fails in asSubclass with
				// ClassCastException. An unknown name becomes an AssertionError, so the test fails
				// instead of having to declare the checked exception.
				return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		});
	}

	/** Delivers started intents and runs the loopers until nothing is left to do. */
	void settle() {
		Looper main = Looper.getMainLooper();
		// Each round first idles the background loopers so that what they post to main gets
		// queued. It then runs main and delivers at most one started intent, passing the round as
		// the start id. A round with neither a pending intent nor main work ends the loop. The cap
		// of 100 rounds stops services that keep posting, and in that case the method returns
		// without any error.
		for (int round = 0; round < 100; round++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != main) {
					shadowOf(looper).idle();
				}
			}
			// Read before idling, so work that main runs in this round keeps the loop going for
			// one more round.
			boolean busy = !shadowOf(main).isIdle();
			shadowOf(main).idle();
			Intent started = shadowOf(app).getNextStartedService();
			if (started != null) {
				service(started.getComponent().getClassName()).onStartCommand(started, 0, round);
			} else if (!busy) {
				return;
			}
		}
	}
}
