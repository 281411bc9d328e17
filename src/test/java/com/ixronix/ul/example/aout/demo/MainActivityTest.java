package com.ixronix.ul.example.aout.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixronix.ul.AoUnit;
import com.ixronix.ul.UsbStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private UsbStandIn mUsb7204;
	private MainActivity mActivity;

	@Before
	public void connectToTheUsb7204() throws Exception {
		mUsb7204 = UsbStandIn.attach(240);
		mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		mActivity.findViewById(R.id.button_detect).performClick();
		// The detect click opens an alert dialog, and setup answers it with the negative button
		// before it goes on to connect.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		DemoRun.settle(mActivity);
		mActivity.findViewById(R.id.button_connect).performClick();
		DemoRun.settle(mActivity);
	}

	@After
	public void detach() {
		mUsb7204.detach();
	}

	@Test
	public void writeSendsTheCountOfTheTypedVoltage() throws Exception {
		Spinner units = (Spinner) mActivity.findViewById(R.id.spinner_unit);
		// Items are compared by identity with the enum constant. If no item matches, the spinner
		// keeps its current selection.
		for (int i = 0; i < units.getCount(); i++)
			if (units.getItemAtPosition(i) == AoUnit.VOLTS)
				units.setSelection(i);
		((EditText) mActivity.findViewById(R.id.editText_outputValue)).setText("2.5");
		mActivity.findViewById(R.id.button_write).performClick();
		DemoRun.settle(mActivity);

		assertEquals("", text(R.id.textView_errInfo));
		assertEquals(2500, mUsb7204.lastSent(0x14).value);   // 2.5 V of 4.096 V at 12 bits
	}

	@Test
	public void emptyValueIsReportedWithoutACall() throws Exception {
		// Nothing is typed first, so write runs with an empty value field.
		mActivity.findViewById(R.id.button_write).performClick();
		DemoRun.settle(mActivity);

		assertEquals("BADDAVAL: Invalid D/A output value", text(R.id.textView_errInfo));
		assertNull(mUsb7204.lastSent(0x14));
	}

	private String text(int id) {
		return ((TextView) mActivity.findViewById(id)).getText().toString();
	}
}
