/*
 * Starts the demo app as a user would, with Robolectric as the Android host; not a test of its own.
 * It attaches the stand-in devices (a USB-7204 from UsbStandIn, an E-1608 from NetDeviceStandIn on
 * 127.0.0.1), launches MainActivity, performs the steps of the system property demo.steps and prints
 * what the screen shows after each step. Steps, comma-separated:
 *   detect (Cancel in the network dialog: USB devices only), detect-net (types the stand-in's
 *   loopback host and port), pick=N, connect, chan=N, range=NAME, unit=NAME, value=TEXT, write,
 *   disconnect.
 * Run: mvn -B -ntp test -Dtest=DemoRun -Ddemo.steps=detect-net,pick=0,connect,value=2.5,write
 */
package com.ixronix.ul.example.aout.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixronix.ul.NetDeviceStandIn;
import com.ixronix.ul.UsbStandIn;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoRun {

	@Test
	public void run() throws Exception {
		UsbStandIn usbDevice = UsbStandIn.attach(240);
		try (NetDeviceStandIn netDevice = new NetDeviceStandIn(NetDeviceStandIn.E1608_ID, 0)) {
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			MainActivity activity = controller.get();
			for (String step : System.getProperty("demo.steps", "detect,pick=0,connect,value=2.5,write").split(",")) {
				String[] parts = step.trim().split("=", 2);
				switch (parts[0]) {
				case "detect":
				case "detect-net":
					activity.findViewById(R.id.button_detect).performClick();
					AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
					if (parts[0].equals("detect")) {
						dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
					} else {
						((EditText) dialog.findViewById(R.id.editText_host)).setText("127.0.0.1");
						((EditText) dialog.findViewById(R.id.editText_port)).setText(String.valueOf(netDevice.getPort()));
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
					}
					break;
				case "pick": select(activity, R.id.spinner_daqDev, parts[1]); break;
				case "chan": select(activity, R.id.spinner_chan, parts[1]); break;
				case "range": select(activity, R.id.spinner_range, parts[1]); break;
				case "unit": select(activity, R.id.spinner_unit, parts[1]); break;
				case "value": ((EditText) activity.findViewById(R.id.editText_outputValue)).setText(parts[1]); break;
				case "connect": activity.findViewById(R.id.button_connect).performClick(); break;
				case "write": activity.findViewById(R.id.button_write).performClick(); break;
				case "disconnect": activity.findViewById(R.id.button_disconnect).performClick(); break;
				default: throw new IllegalArgumentException("unknown step " + step);
				}
				settle(activity);
				print(step, activity);
			}
			saveScreen(activity);
			controller.pause().stop().destroy();
			settle(activity);
		} finally {
			usbDevice.detach();
		}
	}

	/** Waits until the app's worker thread and the UI thread have nothing left to do. */
	static void settle(MainActivity activity) throws Exception {
		// Several rounds, since work posted by one side can queue more work on the other.
		for (int i = 0; i < 4; i++) {
			if (!activity.mExecutor.isShutdown())
				activity.mExecutor.submit(() -> { }).get();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Selects the item whose text is the given name, or the item at the given position. */
	private static void select(MainActivity activity, int spinnerId, String item) {
		Spinner spinner = (Spinner) activity.findViewById(spinnerId);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (String.valueOf(spinner.getItemAtPosition(i)).equals(item)) {
				spinner.setSelection(i);
				return;
			}
		}
		// A name not in the list is read as a position; other text throws NumberFormatException.
		spinner.setSelection(Integer.parseInt(item));
	}

	private static void print(String step, MainActivity activity) {
		StringBuilder screen = new StringBuilder("== " + step + "\n");
		screen.append("  status: ").append(text(activity, R.id.textView_status)).append('\n');
		screen.append("  error:  ").append(text(activity, R.id.textView_errInfo)).append('\n');
		for (int id : new int[] { R.id.spinner_daqDev, R.id.spinner_chan, R.id.spinner_range, R.id.spinner_unit }) {
			Spinner spinner = (Spinner) activity.findViewById(id);
			screen.append("  ").append(activity.getResources().getResourceEntryName(id)).append(": [");
			for (int i = 0; i < spinner.getCount(); i++)
				screen.append(i == 0 ? "" : ", ").append(i == spinner.getSelectedItemPosition() ? "*" : "")
						.append(spinner.getItemAtPosition(i));
			screen.append("]\n");
		}
		screen.append("  value:  ").append(text(activity, R.id.editText_outputValue)).append('\n');
		System.out.print(screen);
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Saves the final screen as a PNG under target/, where the machine's native graphics can draw it. */
	private static void saveScreen(MainActivity activity) {
		try {
			View root = activity.getWindow().getDecorView();
			// At least 1 by 1, since createBitmap rejects a zero size when the view was never laid
			// out.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
					Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File file = new File("target/demo-screen.png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== screen saved to " + file.getAbsolutePath());
		} catch (Throwable e) {
			System.out.println("== no screen image: " + e);
		}
	}
}
