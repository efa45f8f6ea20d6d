/*
 * Drives the app through Robolectric as a user would: each test launches the menu, opens the
 * screen it started, works its controls, then checks labels, saved preferences, started intents
 * and the torch's flash mode. Screens are linked by hand: open builds the activity started last,
 * and returnResult passes a finished screen's result back to its caller. Because of this, each
 * step must follow the order in which the app starts screens. Timed flashing is checked by running
 * the main looper, either in virtual time or by sleeping and polling.
 */
package com.evlatro.applications.lighting;

import static android.hardware.Camera.Parameters.FLASH_MODE_OFF;
import static android.hardware.Camera.Parameters.FLASH_MODE_TORCH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AppTest extends AppTestBase {

	/**
	 * The same preference file the app reads, so tests can check what a screen saved.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(SettingSingleton.PREFS_NAME, 0);
	}

	@Test
	public void startOpensTheSavedModeAndReopensItAfterBack() {
		// With nothing saved beforehand, the menu is expected to open the flashing screen.
		MainMenuActivity menu = startApp();
		FlashingActivity flashing = open(FlashingActivity.class).get();
		assertEquals("Flashing", text(flashing, R.id.frame_title));
		assertTrue(visible(flashing, R.id.frame_Header1) && visible(flashing, R.id.onOffToggleButton));
		assertTrue(visible(flashing, R.id.frame_modeButton));
		// The seek bar counts milliseconds: progress 1000 is labelled 1.0 sec.
		assertEquals(1000, ((SeekBar) flashing.findViewById(R.id.flashingIntervalSeekBar)).getProgress());
		assertEquals("Flashing interval (1.0 sec)", text(flashing, R.id.flashingIntervalTextView));
		// The banner shows, but its stand-in never serves an ad.
		assertTrue(visible(flashing, R.id.MainMenuAdView1));
		assertEquals(0, ((ViewGroup) flashing.findViewById(R.id.MainMenuAdView1)).getChildCount());

		// Once the flashing screen's result reaches the menu, the menu starts the saved mode
		// again, and open checks that it is the flashing screen once more.
		flashing.finish();
		returnResult(menu, flashing);
		open(FlashingActivity.class);
	}

	@Test
	public void alwaysOnToggleDrivesTheTorchUntilTheScreenIsLeft() {
		// Light mode is saved first, so the menu goes straight to LightActivity.
		savePrefs(ModeDefinition.MODE_LIGHT, 1000, 1000);
		startApp();
		ActivityController<LightActivity> controller = open(LightActivity.class);
		Button toggle = (Button) controller.get().findViewById(R.id.onOffToggleButton);
		toggle.performClick();
		assertEquals(FLASH_MODE_TORCH, flashMode());
		toggle.performClick();
		assertEquals(FLASH_MODE_OFF, flashMode());
		// Left on, then the screen is torn down: destroying it must turn the torch off.
		toggle.performClick();
		controller.pause().stop().destroy();
		assertEquals(FLASH_MODE_OFF, flashMode());

		FlashLightController flashLight = FlashLightController.getIntance();
		// Interval 0 means steadily on, with no timed toggling.
		flashLight.enableFlashingLight(0);
		assertEquals(FLASH_MODE_TORCH, flashMode());
		// At 500 the torch toggles every 500 ms of looper time: off after the first half-second,
		// on again after the next.
		flashLight.enableFlashingLight(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(FLASH_MODE_OFF, flashMode());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(FLASH_MODE_TORCH, flashMode());
		flashLight.disableFlashingLight();
		// After disabling, two more seconds of looper time must leave the torch off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(FLASH_MODE_OFF, flashMode());
	}

	@Test
	public void flashingBlinksAtTheSeekBarsInterval() throws Exception {
		startApp();
		FlashingActivity flashing = open(FlashingActivity.class).get();
		SeekBar seekBar = (SeekBar) flashing.findViewById(R.id.flashingIntervalSeekBar);
		// 1500 reads as 1.5 sec; 0 switches the label to always on.
		seekBar.setProgress(1500);
		assertEquals("Flashing interval (1.5 sec)", text(flashing, R.id.flashingIntervalTextView));
		seekBar.setProgress(0);
		assertEquals("Flashing interval (always on)", text(flashing, R.id.flashingIntervalTextView));
		click(flashing, R.id.onOffToggleButton);
		// Sleeps with idles in between: at interval 0 the torch must stay on for half a second of
		// real time.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(FLASH_MODE_TORCH, flashMode());
		}
		click(flashing, R.id.onOffToggleButton);
		// Set while off, so the next switch-on runs at 200.
		seekBar.setProgress(200);

		click(flashing, R.id.onOffToggleButton);
		ProgressBar progress = (ProgressBar) flashing.findViewById(R.id.flashingProgressBar);
		assertEquals(FLASH_MODE_TORCH, flashMode());
		// Right after switching on at 200 the secondary progress is 100, and it returns to 0 once
		// switched off.
		assertEquals(100, progress.getSecondaryProgress());
		// Polls in real time through one full cycle, off and then on again.
		waitFor(() -> FLASH_MODE_OFF.equals(flashMode()));
		waitFor(() -> FLASH_MODE_TORCH.equals(flashMode()));
		click(flashing, R.id.onOffToggleButton);
		assertEquals(FLASH_MODE_OFF, flashMode());
		assertEquals(0, progress.getSecondaryProgress());

		// Ticks queued before the toggle turns the light off run after it.
		click(flashing, R.id.onOffToggleButton);
		waitFor(() -> FLASH_MODE_OFF.equals(flashMode()));
		Thread.sleep(500);
		click(flashing, R.id.onOffToggleButton);
		// Running those queued ticks must leave the torch off.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FLASH_MODE_OFF, flashMode());
	}

	@Test
	public void modePickerOpensAnotherModeAndKeepsTheSameOne() {
		MainMenuActivity menu = startApp();
		FlashingActivity flashing = open(FlashingActivity.class).get();
		// Picking the mode already shown returns to it without finishing the flashing screen.
		click(flashing, R.id.frame_modeButton);
		ModeOptionActivity picker = open(ModeOptionActivity.class).get();
		click(picker, R.id.btnFlashing);
		returnResult(flashing, picker);
		assertFalse(flashing.isFinishing());

		click(flashing, R.id.frame_modeButton);
		picker = open(ModeOptionActivity.class).get();
		// Picking another mode finishes the flashing screen with Request changeMode; the menu then
		// opens the light screen and mMode holds the new mode.
		click(picker, R.id.btnLight);
		returnResult(flashing, picker);
		assertEquals("changeMode", shadowOf(flashing).getResultIntent().getStringExtra("Request"));
		returnResult(menu, flashing);
		open(LightActivity.class);
		assertEquals(ModeDefinition.MODE_LIGHT, prefs().getInt("mMode", 0));
	}

	@Test
	public void settingsCancelDefaultAndSave() {
		startApp();
		FlashingActivity flashing = open(FlashingActivity.class).get();
		click(flashing, R.id.frame_settingsButton);
		SettingsActivity settings = open(SettingsActivity.class).get();
		Button save = (Button) settings.findViewById(R.id.buttonSaveSettings);
		// Save starts disabled and is enabled by the first change.
		assertFalse(save.isEnabled());
		((SeekBar) settings.findViewById(R.id.multiFlashIntervalSeekBar)).setProgress(2500);
		// 2500 ms reads as 2.5 sec.
		assertEquals("Multiple light interval (2.5 sec)", text(settings, R.id.multiFlashingIntervalTextView));
		assertTrue(save.isEnabled());
		// Cancel finishes without saving, so the stored multi interval stays 1000.
		click(settings, R.id.buttonCancelSettings);
		assertTrue(settings.isFinishing());
		assertEquals(1000, prefs().getInt("mMultiplyFlashingInterval", 0));

		click(flashing, R.id.frame_settingsButton);
		settings = open(SettingsActivity.class).get();
		SeekBar flashSeekBar = (SeekBar) settings.findViewById(R.id.flashIntervalSeekBar);
		CheckBox turnOffBluetooth = (CheckBox) settings.findViewById(R.id.enableTurnOffBluetooth);
		assertEquals(1000, ((SeekBar) settings.findViewById(R.id.multiFlashIntervalSeekBar)).getProgress());
		flashSeekBar.setProgress(0);
		assertEquals("Flashing interval (always on)", text(settings, R.id.flashingIntervalTextView));
		turnOffBluetooth.performClick();
		// Defaults put the flashing interval back to 1000 and re-check the Bluetooth box that was
		// just cleared.
		click(settings, R.id.buttonDefaultSettings);
		assertEquals(1000, flashSeekBar.getProgress());
		assertTrue(turnOffBluetooth.isChecked());
		flashSeekBar.setProgress(1500);
		turnOffBluetooth.performClick();
		// Save stores what is on screen: 1500 and the cleared box as false.
		click(settings, R.id.buttonSaveSettings);
		assertTrue(settings.isFinishing());
		assertEquals(1500, prefs().getInt("mFlashingInterval", 0));
		assertFalse(prefs().getBoolean("mEnableTurnOffBluetooth", true));
	}

	/**
	 * The power button finishes the flashing screen, and the menu then opens the ending screen.
	 */
	private static EndingActivity quitToEndingScreen(MainMenuActivity menu) {
		FlashingActivity flashing = open(FlashingActivity.class).get();
		click(flashing, R.id.frame_powerButton);
		returnResult(menu, flashing);
		return open(EndingActivity.class).get();
	}

	@Test
	public void quitOpensTheEndingScreenWhoseExitClosesTheMenu() {
		MainMenuActivity menu = startApp();
		EndingActivity ending = quitToEndingScreen(menu);
		assertFalse(menu.isFinishing());
		// Once the ending screen's result reaches the menu, Exit finishes the menu too.
		click(ending, R.id.button_exit);
		returnResult(menu, ending);
		assertTrue(menu.isFinishing());
	}

	@Test
	public void shareHandsThePostToTheSharePageOrToasts() {
		EndingActivity ending = quitToEndingScreen(startApp());
		click(ending, R.id.shareButton);
		// Sharing starts a VIEW intent whose query carries the store link as u and the app's
		// title.
		Intent share = shadowOf(ending).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, share.getAction());
		Uri page = share.getData();
		assertEquals("https://play.google.com/store/apps/details?id=com.example.lighting",
				page.getQueryParameter("u"));
		assertEquals("Flash Light", page.getQueryParameter("title"));

		// From here on, starting an activity that nothing resolves throws, and sharing must show
		// one toast instead of failing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(ending, R.id.shareButton);
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void otherAppsOpenTheirStoreLinksOrToast() {
		EndingActivity ending = quitToEndingScreen(startApp());
		int[] items = { R.id.item1, R.id.item2, R.id.item3 };
		// Each item opens a VIEW link whose id parameter is its app's package, in item order.
		String[] apps = { "com.example.pinwheel", "com.example.luckydraw", "com.livewallpaper.christmas.xmas1" };
		for (int i = 0; i < 3; i++) {
			click(ending, items[i]);
			Intent store = shadowOf(ending).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals(apps[i], store.getData().getQueryParameter("id"));
		}
		// With unresolved intents failing, tapping an item shows a toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(ending, R.id.item1);
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
