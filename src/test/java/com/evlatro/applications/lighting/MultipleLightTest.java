/*
 * Tests the multi-device mode over Robolectric's Bluetooth shadows. A device either establishes a
 * link, by listening until a far shadow device connects to its server socket, or joins one, by
 * picking from the device list. The tests then feed command strings into the shadow sockets and
 * read back what the app writes. Commands are five comma-separated numbers; the tests check how
 * the torch, the seek bar and the reply change as a command passes between devices. Other tests
 * cover lost and failed links, refused or missing Bluetooth, and cleanup when the mode is left.
 */
package com.evlatro.applications.lighting;

import static android.hardware.Camera.Parameters.FLASH_MODE_OFF;
import static android.hardware.Camera.Parameters.FLASH_MODE_TORCH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;

import com.evlatro.bluetooth.BluetoothChatService;
import com.evlatro.bluetooth.BluetoothConnectionSingleton;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

public class MultipleLightTest extends AppTestBase {

	private MainMenuActivity mMenu;

	private static BluetoothAdapter adapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	/** Starts the app with the multiple-light mode saved and Bluetooth on. */
	private MultipleLightActivity openMultipleLight() {
		// The multi interval 3000 differs from the flashing interval 1000, so the label check can
		// tell which one the screen shows.
		savePrefs(ModeDefinition.MODE_MULTIPLE, 1000, 3000);
		// With Bluetooth already on, the mode skips the enable request that the fallback test
		// answers.
		shadowOf(adapter()).setEnabled(true);
		// The two bonded devices fill the first two rows of every device list.
		pairTwoDevices();
		mMenu = startApp();
		return open(MultipleLightActivity.class).get();
	}

	private static BluetoothDevice device(String address) {
		return ShadowBluetoothDevice.newInstance(address);
	}

	/** Opens ServerListeningActivity with the given button; a far device connects to it. */
	private static BluetoothSocket hostLink(MultipleLightActivity multi, int button) throws Exception {
		click(multi, button);
		ServerListeningActivity listening = open(ServerListeningActivity.class).get();
		assertTrue(text(listening, R.id.server_my_address).startsWith("Name: "));
		// Reaches into the current accept thread for its server socket, then has the shadow accept
		// a far device; that unblocks accept and hands the link to connected.
		Object acceptThread = getField(BluetoothChatService.class, BluetoothConnectionSingleton.Server,
				"mAcceptThread");
		BluetoothServerSocket serverSocket = (BluetoothServerSocket) getField(acceptThread.getClass(),
				acceptThread, "mmServerSocket");
		BluetoothSocket far = shadowOf(serverSocket).deviceConnected(device("00:11:22:33:44:55"));
		// The listening screen finishes on its own once the link is up; its result then goes back
		// to the mode screen.
		waitFor(listening::isFinishing);
		returnResult(multi, listening);
		// The far end's socket, whose streams the test feeds and reads.
		return far;
	}

	/** The device list shows two paired devices and one found by the scan; one is picked. */
	private static DeviceListActivity pickDevice(Activity caller, int position) {
		DeviceListActivity list = open(DeviceListActivity.class).get();
		// An unbonded device broadcast as a scan result; it becomes the third row after the two
		// bonded ones.
		BluetoothDevice found = device("00:11:22:33:44:03");
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		ListView devices = (ListView) list.findViewById(R.id.device_list);
		// Idles so the broadcast reaches the receiver before the rows are counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, devices.getAdapter().getCount());
		// Discovery runs while the list is open, and the item click stops it.
		assertTrue(adapter().isDiscovering());
		shadowOf(devices).performItemClick(position);
		assertFalse(adapter().isDiscovering());
		returnResult(caller, list);
		return list;
	}

	/** Joins the device the scan found, through the Join button. */
	private static DeviceListActivity join(MultipleLightActivity multi) throws InterruptedException {
		click(multi, R.id.buttonJoin);
		// Position 2 is the scanned device, the one not paired.
		DeviceListActivity list = pickDevice(multi, 2);
		// The connect runs on a worker thread, so the panel swap is awaited rather than checked at
		// once.
		waitFor(() -> visible(multi, R.id.controlPanel));
		return list;
	}

	private static void pairTwoDevices() {
		BluetoothDevice paired1 = device("00:11:22:33:44:01");
		BluetoothDevice paired2 = device("00:11:22:33:44:02");
		shadowOf(paired1).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(paired2).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter()).setBondedDevices(new HashSet<>(Arrays.asList(paired1, paired2)));
	}

	/** The socket every client connection shares under Robolectric. */
	private static BluetoothSocket clientSocket() throws IOException {
		return device("00:11:22:33:44:03").createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	private static void feed(BluetoothSocket socket, String command) throws IOException {
		// Bytes written to the feeder appear on the socket's input stream, where the app's reading
		// thread picks them up.
		shadowOf(socket).getInputStreamFeeder().write(command.getBytes());
	}

	/** Waits for what the app writes to the socket. */
	private static String written(BluetoothSocket socket) throws Exception {
		// Everything written so far is read in one go, so two pending writes would come back
		// joined.
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		waitFor(() -> {
			try {
				return sink.available() > 0;
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		});
		byte[] buffer = new byte[sink.available()];
		sink.read(buffer);
		return new String(buffer);
	}

	/** Waits for the join-again question and answers it with the given button. */
	private static void answerJoinAgain(int button) throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Reset before the click, so the next wait sees only a newly shown dialog and not this
		// one.
		ShadowAlertDialog.reset();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void establishSwapsToTheControlPanelOnceADeviceConnects() throws Exception {
		MultipleLightActivity multi = openMultipleLight();
		assertTrue(visible(multi, R.id.connectionPanel));
		assertFalse(visible(multi, R.id.controlPanel));
		assertTrue(visible(multi, R.id.connectionStatus_noConnection));
		// The saved multi-flash interval, not the flashing mode's one.
		assertEquals("Multiple light interval (3.0 sec)", text(multi, R.id.multiFlashingIntervalTextView));

		// Hosting swaps to the control panel with the master layout; the first device offers no
		// join button.
		hostLink(multi, R.id.buttonEstablish);
		assertFalse(visible(multi, R.id.connectionPanel));
		assertTrue(visible(multi, R.id.controlPanel));
		assertTrue(visible(multi, R.id.multiMasterDeviceLayoutLayout));
		assertFalse(visible(multi, R.id.multi_allowJoinButton));
		assertTrue(visible(multi, R.id.connectionStatus_masterConnected));
		assertFalse(visible(multi, R.id.connectionStatus_noConnection));
	}

	@Test
	public void listeningClosesOnCancelRefusalMissingAdapterOrAnExistingLink() throws Exception {
		MultipleLightActivity multi = openMultipleLight();
		click(multi, R.id.buttonEstablish);
		ServerListeningActivity listening = open(ServerListeningActivity.class).get();
		// Cancel closes the listening screen.
		click(listening, R.id.listerning_cancel);
		assertTrue(listening.isFinishing());

		click(multi, R.id.buttonEstablish);
		listening = open(ServerListeningActivity.class).get();
		// Refusing the discoverability request also closes it.
		Intent discoverable = shadowOf(listening).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
		shadowOf(listening).receiveResult(discoverable, Activity.RESULT_CANCELED, null);
		assertTrue(listening.isFinishing());

		// With no adapter, the listening screen closes at once; support is restored for the rest
		// of the test.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		click(multi, R.id.buttonEstablish);
		listening = open(ServerListeningActivity.class).get();
		assertTrue(listening.isFinishing());
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);

		// With a link already up, a new listening screen closes itself with a toast.
		hostLink(multi, R.id.buttonEstablish);
		click(multi, R.id.buttonEstablish);
		listening = open(ServerListeningActivity.class).get();
		assertTrue(listening.isFinishing());
		assertEquals("A device is already connected", ShadowToast.getTextOfLatestToast());
		// The closed screen leaves the events to the mode screen.
		assertNotSame(listening, BluetoothConnectionSingleton.BluetoothReceiveCmdListener);
	}

	@Test
	public void joinListsDevicesAndConnectsToThePickedOne() throws Exception {
		MultipleLightActivity multi = openMultipleLight();
		click(multi, R.id.buttonJoin);
		DeviceListActivity list = open(DeviceListActivity.class).get();
		// Backing out leaves the RESULT_CANCELED set at create, and the mode screen stays on its
		// connection panel.
		list.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
		returnResult(multi, list);
		assertFalse(visible(multi, R.id.controlPanel));

		list = join(multi);
		// The scanned device's address, cut from the end of its row.
		assertEquals("00:11:22:33:44:03",
				shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		assertTrue(visible(multi, R.id.multiSlaveDeviceLayoutLayout));
		assertFalse(visible(multi, R.id.multiMasterDeviceLayoutLayout));
		assertTrue(visible(multi, R.id.connectionStatus_ClientConnectMaster));
	}

	@Test
	public void firstDeviceSendsRoundsDownAndRestartsWhenTheyComeBackUp() throws Exception {
		MultipleLightActivity multi = openMultipleLight();
		BluetoothSocket far = hostLink(multi, R.id.buttonEstablish);
		SeekBar seekBar = (SeekBar) multi.findViewById(R.id.multiFlashingIntervalSeekBar);
		// Switching on at 200 lights the torch at once and writes one command carrying 200; the
		// torch is off by the time the write is seen.
		seekBar.setProgress(200);
		click(multi, R.id.multi_onOffToggleButton);
		assertEquals(FLASH_MODE_TORCH, flashMode());
		assertEquals("1,1,200,0,1", written(far));
		assertEquals(FLASH_MODE_OFF, flashMode());

		// The round comes back up with the interval another device set.
		feed(far, "1,1,300,1,2");
		waitFor(() -> FLASH_MODE_TORCH.equals(flashMode()));
		// The seek bar takes the incoming 300, and the command sent on carries 300 with its second
		// field raised from 1 to 2.
		assertEquals(300, seekBar.getProgress());
		assertEquals("1,2,300,0,1", written(far));

		// At zero the label reads always on: the light stays on and no round is sent.
		click(multi, R.id.multi_onOffToggleButton);
		seekBar.setProgress(0);
		click(multi, R.id.multi_onOffToggleButton);
		// Sleeps past the 200 ms used before, and checks that nothing reached the far end.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FLASH_MODE_TORCH, flashMode());
		assertEquals(0, shadowOf(far).getOutputStreamSink().available());
	}

	@Test
	public void followerFlashesAndPassesTheCommandBackUp() throws Exception {
		MultipleLightActivity multi = openMultipleLight();
		join(multi);
		BluetoothSocket link = clientSocket();
		// The follower lights on the command and sends it back with only its fourth field changed
		// from 0 to 1, then turns off.
		feed(link, "1,7,200,0,1");
		waitFor(() -> FLASH_MODE_TORCH.equals(flashMode()));
		assertEquals("1,7,200,1,1", written(link));
		assertEquals(FLASH_MODE_OFF, flashMode());
	}

	@Test
	public void lostOrFailedClientLinkAsksToJoinAgain() throws Exception {
		MultipleLightActivity multi = openMultipleLight();
		join(multi);
		// Closing the feeder ends the app's reading stream, so the client link counts as lost.
		shadowOf(clientSocket()).getInputStreamFeeder().close();
		// Yes opens the device list again.
		answerJoinAgain(DialogInterface.BUTTON_POSITIVE);

		// Joining again fails to connect: a toast, and the question once more.
		clientSocket().close();
		// With the shared socket closed, this connect fails; position 0 is a bonded device.
		pickDevice(multi, 0);
		// No to the repeated question gives up: the failure toast is the latest and the mode
		// screen finishes.
		answerJoinAgain(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Unable to connect to the device", ShadowToast.getTextOfLatestToast());
		assertTrue(multi.isFinishing());
	}

	@Test
	public void followerLetsADeviceJoinBelowAndOffersItAgainWhenThatLinkIsLost() throws Exception {
		MultipleLightActivity multi = openMultipleLight();
		join(multi);
		// Only a follower offers to let another device join below it.
		assertTrue(visible(multi, R.id.multi_allowJoinButton));

		BluetoothSocket below = hostLink(multi, R.id.multi_allowJoinButton);
		// Accepting the lower device toasts Connected and hides the offer until that link is lost.
		assertEquals("Connected", ShadowToast.getTextOfLatestToast());
		assertFalse(visible(multi, R.id.multi_allowJoinButton));
		assertTrue(visible(multi, R.id.connectionStatus_allConected));

		// Losing the lower link brings the offer back without closing the screen.
		shadowOf(below).getInputStreamFeeder().close();
		waitFor(() -> visible(multi, R.id.multi_allowJoinButton));
		assertFalse(multi.isFinishing());
	}

	@Test
	public void lostServerLinkClosesTheFirstDevicesScreen() throws Exception {
		MultipleLightActivity multi = openMultipleLight();
		BluetoothSocket far = hostLink(multi, R.id.buttonEstablish);
		// Losing the only link ends the first device's screen, unlike a follower's lost lower
		// link.
		shadowOf(far).getInputStreamFeeder().close();
		waitFor(multi::isFinishing);
	}

	@Test
	public void refusedOrMissingBluetoothFallsBackToTheAlwaysOnLight() {
		savePrefs(ModeDefinition.MODE_MULTIPLE, 1000, 1000);
		MainMenuActivity menu = startApp();
		MultipleLightActivity multi = open(MultipleLightActivity.class).get();
		// Bluetooth starts off here, so the mode asks to enable it; refusing finishes with Request
		// bluetoothNotAvailable, and the menu falls back to the light screen.
		Intent enable = shadowOf(multi).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(multi).receiveResult(enable, Activity.RESULT_CANCELED, null);
		assertEquals("bluetoothNotAvailable", shadowOf(multi).getResultIntent().getStringExtra("Request"));
		returnResult(menu, multi);
		open(LightActivity.class);

		// With no adapter at all, the mode screen finishes during setup with the same request,
		// without asking.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		savePrefs(ModeDefinition.MODE_MULTIPLE, 1000, 1000);
		startApp();
		multi = open(MultipleLightActivity.class).get();
		assertTrue(multi.isFinishing());
		assertEquals("bluetoothNotAvailable", shadowOf(multi).getResultIntent().getStringExtra("Request"));
	}

	@Test
	public void leavingTheModeSavesStopsTheLinksAndTurnsBluetoothOff() throws Exception {
		MultipleLightActivity multi = openMultipleLight();
		hostLink(multi, R.id.buttonEstablish);
		// Kept beforehand, since the static field is cleared when the mode ends.
		BluetoothChatService server = BluetoothConnectionSingleton.Server;
		((SeekBar) multi.findViewById(R.id.multiFlashingIntervalSeekBar)).setProgress(500);
		// The power button ends the mode with Request quit: the server drops to state 0, both
		// static links are cleared, Bluetooth is switched off, and the seek bar's 500 is saved.
		click(multi, R.id.frame_powerButton);
		assertEquals("quit", shadowOf(multi).getResultIntent().getStringExtra("Request"));
		assertEquals(0, server.getState());
		assertNull(BluetoothConnectionSingleton.Server);
		assertNull(BluetoothConnectionSingleton.Client);
		assertFalse(adapter().isEnabled());
		assertEquals(500, RuntimeEnvironment.getApplication()
				.getSharedPreferences(SettingSingleton.PREFS_NAME, 0).getInt("mMultiplyFlashingInterval", 0));
	}
}
