/*
 * Each test calls launch or start once to open the screen, then drives the app only through
 * settle, await and play. Those three call deliver and idle the main looper on the test thread,
 * pass after pass. Service instances sit in static maps keyed by class, and fresh clears them
 * whenever Robolectric hands out a new application, so a test sees one instance per service class.
 * Real background threads run on their own, and the short sleeps between passes give them
 * wall-clock time.
 */
package com.evretec.churchbells.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device's part under Robolectric, which records startService and bindService without running
 * a service: it creates each service the app starts or binds, hands the bound ones their binders,
 * delivers every started intent to onStartCommand, destroys a service that stopped itself, and
 * lets background threads and the main looper run.
 */
final class Host {

	/** How long each sound plays under ShadowMediaPlayer, which knows no media by itself. */
	static final int SOUND_MILLIS = 1000;

	/**
	 * One controller per service class, so service() and deliver() reach the same instance within
	 * a test.
	 */
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * The start id last given to each class, which deliver compares with the service's stop id.
	 */
	private static final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
	/**
	 * Shared by all classes and never reset, so start ids only grow.
	 */
	private static int startId;
	private static Application application;

	private Host() {
	}

	/** Starts the launcher activity named by the manifest, as the device's launcher does. */
	static ActivityController<Audio364135> launch(Intent extras) {
		ActivityController<Audio364135> controller = start(extras);
		settle();
		return controller;
	}

	/** Like launch, but leaves the started services and background work waiting. */
	@SuppressWarnings("unchecked")
	static ActivityController<Audio364135> start(Intent extras) {
		fresh();
		Application app = RuntimeEnvironment.getApplication();
		// Every data source reports SOUND_MILLIS of length and no preparation delay, so a player
		// can prepare any URI or file.
		ShadowMediaPlayer.setMediaInfoProvider(
				ds -> new ShadowMediaPlayer.MediaInfo(SOUND_MILLIS, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Both bound services are created and given binders before the activity exists, so the
		// activity's bindService calls find them.
		bindable(new Intent("com.evretec.churchbells.sounds.soundboard.action.START")
				.setClass(app, SoundboardService.class));
		bindable(new Intent("com.evretec.churchbells.sounds.AudioCache.action.START")
				.setClass(app, AudioCacheService.class));
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// The launcher activity is looked up in the manifest and the first match is used; it is
		// cast to Audio364135 below.
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(intent, 0);
		try {
			intent.setClassName(app, launchers.get(0).activityInfo.name);
			if (extras != null)
				intent.putExtras(extras);
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
					launchers.get(0).activityInfo.name);
			ActivityController<Audio364135> controller =
					(ActivityController<Audio364135>) (ActivityController<?>) Robolectric
							.buildActivity(cls, intent);
			// setup runs create, start, post-create, resume and visible, as opening the screen
			// does.
			controller.setup();
			return controller;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Each test runs in an application of its own, as on a device just started: what an earlier
	 * test left in static fields, which outlive its application here, goes.
	 */
	private static void fresh() {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric gives each test a new Application, so comparing it with the last one tells
		// whether this test has been reset yet; later calls in the same test do nothing.
		if (app == application)
			return;
		application = app;
		services.clear();
		lastStartIds.clear();
		// LocalBroadcastManager keeps one static instance tied to the context it first got.
		// Clearing it drops earlier receivers and makes the next getInstance use this test's
		// application.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		ReflectionHelpers.<List<?>>getStaticField(AudioService.class, "running").clear();
		Audio364135_PlaylistManager.setCurrentPlaylist(null);
	}

	private static void bindable(Intent intent) {
		Service service = service(intent.getComponent().getClassName());
		// onBind is called only here, and every later bind of this intent gets this same binder.
		IBinder binder = service.onBind(intent);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				intent, intent.getComponent(), binder);
	}

	/** The running instance of a service, created as the system creates it on first need. */
	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> cls) {
		return (T) service(cls.getName());
	}

	@SuppressWarnings("unchecked")
	private static Service service(String className) {
		fresh();
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(className);
			// Created on first need and kept until deliver destroys it.
			ServiceController<? extends Service> controller = services.get(cls);
			if (controller == null) {
				controller = Robolectric.buildService(cls).create();
				services.put(cls, controller);
			}
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Delivers started intents; returns whether there were any. */
	private static boolean deliver() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		boolean any = false;
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			any = true;
			Service service = service(intent.getComponent().getClassName());
			// Each delivered intent gets a new start id, one above the last id given to any class.
			lastStartIds.put(service.getClass(), ++startId);
			service.onStartCommand(intent, 0, startId);
		}
		// Iterates over a copy, because destroyed services are removed from the map.
		for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry
				: new HashMap<>(services).entrySet()) {
			Service service = entry.getValue().get();
			int stopId = shadowOf(service).getStopSelfId();
			Integer last = lastStartIds.get(entry.getKey());
			// Destroyed only when it stopped itself with id 0, or before any start, or with the
			// latest start id or a later one, and only when it is not bound. For example, after
			// starts 3 and 5, stopSelf(3) keeps it running and stopSelf(5) destroys it.
			if (shadowOf(service).isStoppedBySelf()
					&& (stopId == 0 || last == null || stopId >= last)
					&& !isBound(entry.getKey())) {
				entry.getValue().destroy();
				services.remove(entry.getKey());
				// A destroy counts as activity, so settle keeps running.
				any = true;
			}
		}
		return any;
	}

	/** A bound service lives on while the screen holds it, whatever it stops. */
	private static boolean isBound(Class<?> cls) {
		// The screen binds both classes while it is open, so deliver never destroys them.
		return cls == SoundboardService.class || cls == AudioCacheService.class;
	}

	/** Runs the app until it has been quiet for a while: services, background threads, main looper. */
	static void settle() {
		long quietSince = System.currentTimeMillis();
		// After 15 seconds settle simply returns; it does not fail.
		long end = quietSince + 15_000;
		while (System.currentTimeMillis() < end) {
			boolean busy = deliver();
			// Idling runs every message the main looper has due, including messages that
			// background threads posted.
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				busy = true;
			}
			// Only a pass with no delivery and no looper work counts as quiet, and 250 ms of quiet
			// in a row ends settle. A background task that posts every 100 ms keeps settle running
			// until it stops posting.
			if (busy)
				quietSince = System.currentTimeMillis();
			else if (System.currentTimeMillis() - quietSince > 250)
				return;
			sleep();
		}
	}

	/** Runs the app until the condition holds, or fails after 15 seconds. */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15_000;
		// The condition is checked before each pass, so one that is already true returns without
		// running anything.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			deliver();
			shadowOf(Looper.getMainLooper()).idle();
			sleep();
		}
	}

	/** The row that shows the sound at the position. */
	static TextView row(Activity activity, int position) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		return (TextView) list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** A context or options menu item of the group, with the id (a list position for context items). */
	static MenuItem item(int group, int id) {
		// A new RoboMenu on each call; the title is left empty.
		return new RoboMenu().add(group, id, 0, "");
	}

	/** Collects the local broadcasts of the given actions from now on. */
	static List<Intent> listen(String... actions) {
		// fresh runs first, so a later launch in the same test does not replace the broadcast
		// manager this receiver is registered on.
		fresh();
		final List<Intent> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		// Broadcasts that carry CATEGORY_DEFAULT match only filters that list it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						heard.add(intent);
					}
				}, filter);
		// The list fills on the main looper while settle, await or play idle it.
		return heard;
	}

	/** Lets the looper clock pass, as the time a sound plays. */
	static void play(long millis) {
		// idleFor moves the looper's clock ahead and runs what falls due, so play(SOUND_MILLIS)
		// brings a sound to its end; settle then handles whatever that started.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		settle();
	}

	private static void sleep() {
		try {
			// A short pause in real time lets background threads make progress between passes.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
