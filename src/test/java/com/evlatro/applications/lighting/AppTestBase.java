/*
 * Holds shared setup and helpers for the app tests. Before each test the settings and flash-light
 * singletons are cleared and any Bluetooth services are stopped, so no test inherits another's
 * state; after each test the services are stopped again. The helpers launch the menu from the
 * package's launch intent and build each screen from the intent started last. They also pass
 * results back by hand and read private fields by reflection, such as the camera whose flash mode
 * shows whether the torch is on.
 */
package com.evlatro.applications.lighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evlatro.bluetooth.BluetoothConnectionSingleton;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app the way the launcher does and follows the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Before
	public void resetSingletons() throws Exception {
		// A null target works because the field is static.
		setField(SettingSingleton.class, null, "mInstance", null);
		FlashLightController.sInstance = null;
		// Static links can outlive a test, so they are stopped before it as well as after.
		stopLinks();
	}

	@After
	public void stopLinks() {
		BluetoothConnectionSingleton.BluetoothReceiveCmdListener = null;
		if (BluetoothConnectionSingleton.Server != null)
			BluetoothConnectionSingleton.Server.stop();
		if (BluetoothConnectionSingleton.Client != null)
			BluetoothConnectionSingleton.Client.stop();
		BluetoothConnectionSingleton.Server = null;
		BluetoothConnectionSingleton.Client = null;
	}

	static void savePrefs(int mode, int flashingInterval, int multiInterval) {
		// commit writes synchronously, so the values are stored before the app starts reading
		// them.
		RuntimeEnvironment.getApplication().getSharedPreferences(SettingSingleton.PREFS_NAME, 0).edit()
				.putInt("mMode", mode).putInt("mFlashingInterval", flashingInterval)
				.putInt("mMultiplyFlashingInterval", multiInterval).commit();
	}

	static MainMenuActivity startApp() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.evlatro.applications.lighting");
		// Guards that the launcher entry is the menu, so tests start where a user would.
		assertEquals(MainMenuActivity.class.getName(), launch.getComponent().getClassName());
		// setup runs create, start, post-create, resume and visible, as a real launch would.
		return Robolectric.buildActivity(MainMenuActivity.class, launch).setup().get();
	}

	/** Builds the activity that was started last, which must be of the given class. */
	static <T extends Activity> ActivityController<T> open(Class<T> cls) {
		Intent intent;
		do {
			// System requests (enable Bluetooth, discoverability) have no component.
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (intent.getComponent() == null);
		// Fails the test when the app started a different screen than expected.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** Hands a finished activity's result back to the activity that started it. */
	static void returnResult(Activity caller, Activity finished) {
		assertEquals(true, finished.isFinishing());
		// Uses the finished activity's own intent as the request, with the result code and data it
		// set before finishing.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	static boolean visible(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static String flashMode() {
		try {
			Camera camera = (Camera) getField(FlashLightController.class,
					FlashLightController.getIntance(), "mCamera");
			// Any failure, including a camera not yet opened, becomes an AssertionError.
			return camera.getParameters().getFlashMode();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 250 rounds of 20 ms, about five seconds of real time, running queued main-looper
		// work before each check.
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	static Object getField(Class<?> cls, Object target, String name) throws Exception {
		// getDeclaredField sees only fields of that exact class, so callers pass the declaring
		// class, such as acceptThread.getClass() for a thread's field.
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	static void setField(Class<?> cls, Object target, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
