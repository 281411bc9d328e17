/*
 * Lets a user find a USB or network device, connect to it and write one value to a chosen analog
 * output channel. Button handlers run on the UI thread and hand all device work to one
 * single-thread executor, so detection, connection, writes and release run one at a time in the
 * order they were requested. Each task posts its results back with runOnUiThread to fill the
 * spinners and the status and error texts. mDaqDevice is read and assigned only inside executor
 * tasks.
 */
package com.ixronix.ul.example.aout.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixronix.ul.AoInfo;
import com.ixronix.ul.AoUnit;
import com.ixronix.ul.DaqDevice;
import com.ixronix.ul.DaqDeviceConnectionPermissionListener;
import com.ixronix.ul.DaqDeviceDescriptor;
import com.ixronix.ul.DaqDeviceInterface;
import com.ixronix.ul.DaqDeviceManager;
import com.ixronix.ul.ErrorInfo;
import com.ixronix.ul.Range;
import com.ixronix.ul.ULException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Analog output demo: detects a device, connects to it and writes one value to an analog output channel.
 * Device I/O runs on a worker thread; the views are updated on the UI thread.
 */
public class MainActivity extends Activity {
	private static final int NET_DISCOVERY_TIMEOUT = 5000;

	/**
	 * A single worker keeps device calls in submission order, which connect and onDestroy depend
	 * on.
	 */
	final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private final ArrayList<DaqDeviceDescriptor> mDescriptors = new ArrayList<DaqDeviceDescriptor>();
	private DaqDevice mDaqDevice;

	private Spinner mDaqDevSpinner, mChanSpinner, mRangeSpinner, mUnitSpinner;
	private TextView mStatusText, mErrInfoText;
	private EditText mValueText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mDaqDevSpinner = (Spinner) findViewById(R.id.spinner_daqDev);
		mChanSpinner = (Spinner) findViewById(R.id.spinner_chan);
		mRangeSpinner = (Spinner) findViewById(R.id.spinner_range);
		mUnitSpinner = (Spinner) findViewById(R.id.spinner_unit);
		mStatusText = (TextView) findViewById(R.id.textView_status);
		mErrInfoText = (TextView) findViewById(R.id.textView_errInfo);
		mValueText = (EditText) findViewById(R.id.editText_outputValue);

		findViewById(R.id.button_detect).setOnClickListener(v -> showDiscoveryDialog());
		findViewById(R.id.button_connect).setOnClickListener(v -> connect());
		findViewById(R.id.button_disconnect).setOnClickListener(v -> disconnect());
		findViewById(R.id.button_write).setOnClickListener(v -> write());
	}

	@Override
	protected void onDestroy() {
		disconnect();
		// shutdown still runs tasks already queued, so the release queued by disconnect just above
		// still happens.
		mExecutor.shutdown();
		super.onDestroy();
	}

	/** Asks for a network device's host and port; Cancel lists the USB devices alone. */
	private void showDiscoveryDialog() {
		View view = getLayoutInflater().inflate(R.layout.discovery_info, null);
		final EditText hostText = (EditText) view.findViewById(R.id.editText_host);
		final EditText portText = (EditText) view.findViewById(R.id.editText_port);
		new AlertDialog.Builder(this)
				.setTitle(R.string.net_detect_text)
				.setView(view)
				.setPositiveButton(android.R.string.ok, (dialog, which) ->
						detect(hostText.getText().toString(), portText.getText().toString()))
				.setNegativeButton(R.string.cancel_text, (dialog, which) -> detect(null, null))
				.show();
	}

	private void detect(final String host, final String port) {
		mExecutor.execute(() -> {
			// USB devices are always listed; a network device is added only when the dialog's OK
			// passed a host.
			ArrayList<DaqDeviceDescriptor> found = DaqDeviceManager.getDaqDeviceInventory(this, DaqDeviceInterface.USB);
			ErrorInfo errorInfo = ErrorInfo.NOERROR;
			if (host != null) {
				try {
					DaqDeviceDescriptor netDescriptor = DaqDeviceManager.getNetDaqDeviceDescriptor(this, host,
							port.matches("\\d{1,5}") ? Integer.parseInt(port) : -1, NET_DISCOVERY_TIMEOUT);
					if (netDescriptor != null)
						found.add(netDescriptor);
				} catch (ULException e) {
					errorInfo = e.getErrorInfo();
				}
			}
			// errorInfo is reassigned in the catch, so the UI lambda needs this final copy.
			final ErrorInfo detectError = errorInfo;
			runOnUiThread(() -> {
				mDescriptors.clear();
				// The spinner names are built from the same list in the same order, so a spinner
				// position indexes mDescriptors directly.
				mDescriptors.addAll(found);
				ArrayList<String> names = new ArrayList<String>();
				for (DaqDeviceDescriptor descriptor : found)
					names.add(descriptor.productName + " " + descriptor.devString);
				setItems(mDaqDevSpinner, names);
				mStatusText.setText(found.size() + " device(s) found");
				showError(detectError);
			});
		});
	}

	private void connect() {
		int position = mDaqDevSpinner.getSelectedItemPosition();
		// With no selection the position is -1, and with an empty list there is nothing to
		// connect.
		if (position < 0 || position >= mDescriptors.size())
			return;
		final DaqDeviceDescriptor descriptor = mDescriptors.get(position);
		// The release task is queued before the create task below, so any previous device is
		// released before a new one replaces mDaqDevice.
		disconnect();
		mExecutor.execute(() -> {
			try {
				mDaqDevice = DaqDeviceManager.createDaqDevice(this, descriptor);
				if (mDaqDevice.hasConnectionPermission())
					connectDevice();
				else
					mDaqDevice.requestConnectionPermission(new DaqDeviceConnectionPermissionListener() {
						@Override
						public void onDaqDevicePermission(DaqDeviceDescriptor daqDeviceDescriptor, boolean granted) {
							// Connecting is sent back to the executor so that it stays serialized
							// with the other device work.
							if (granted)
								mExecutor.execute(() -> connectDevice());
							else
								runOnUiThread(() -> mStatusText.setText("Permission denied"));
						}
					});
			} catch (ULException e) {
				runOnUiThread(() -> showError(e.getErrorInfo()));
			}
		});
	}

	/** Connects and fills the channel, range and unit choices from the device's analog output info. */
	private void connectDevice() {
		try {
			mDaqDevice.connect();
			// A device without analog output goes to the catch below and shows BADDEVICETYPE.
			if (mDaqDevice.getAoDevice() == null)
				throw new ULException(this, ErrorInfo.BADDEVICETYPE);
			final AoInfo info = mDaqDevice.getAoDevice().getInfo();
			runOnUiThread(() -> {
				ArrayList<Integer> chans = new ArrayList<Integer>();
				// Channels are numbered from 0, so a device with 2 channels offers 0 and 1.
				for (int chan = 0; chan < info.getTotalNumChans(); chan++)
					chans.add(chan);
				setItems(mChanSpinner, chans);
				setItems(mRangeSpinner, new ArrayList<Range>(info.getRanges()));
				setItems(mUnitSpinner, new ArrayList<AoUnit>(info.getUnits()));
				mStatusText.setText("Connected");
				showError(ErrorInfo.NOERROR);
			});
		} catch (ULException e) {
			runOnUiThread(() -> showError(e.getErrorInfo()));
		}
	}

	private void write() {
		final double value;
		try {
			value = Double.parseDouble(mValueText.getText().toString());
		} catch (NumberFormatException e) {
			// Bad text is reported without queuing any device call.
			showError(ErrorInfo.BADDAVAL);
			return;
		}
		// Spinner selections are read here on the UI thread and captured for the worker.
		final Object chan = mChanSpinner.getSelectedItem();
		final Range range = (Range) mRangeSpinner.getSelectedItem();
		final AoUnit unit = (AoUnit) mUnitSpinner.getSelectedItem();
		// The channel spinner is empty when nothing is connected, because disconnect clears it.
		if (chan == null)
			return;
		mExecutor.execute(() -> {
			ErrorInfo errorInfo = ErrorInfo.NOERROR;
			try {
				mDaqDevice.getAoDevice().aOut((Integer) chan, range, unit, value);
			} catch (ULException e) {
				errorInfo = e.getErrorInfo();
			}
			final ErrorInfo writeError = errorInfo;
			runOnUiThread(() -> showError(writeError));
		});
	}

	/** Disconnects and releases the device; like every use of mDaqDevice, on the worker thread. */
	private void disconnect() {
		// The spinners are cleared at once on the UI thread, before the release runs, so write
		// finds no channel.
		for (Spinner spinner : new Spinner[] { mChanSpinner, mRangeSpinner, mUnitSpinner })
			setItems(spinner, new ArrayList<Object>());
		mExecutor.execute(() -> {
			// Nothing to release when no device was created or it was already released.
			if (mDaqDevice == null)
				return;
			DaqDeviceManager.releaseDaqDevice(mDaqDevice);
			mDaqDevice = null;
			runOnUiThread(() -> mStatusText.setText("Disconnected"));
		});
	}

	private <T> void setItems(Spinner spinner, List<T> items) {
		ArrayAdapter<T> adapter = new ArrayAdapter<T>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	private void showError(ErrorInfo errorInfo) {
		// NOERROR clears the text, so a success removes an earlier error.
		mErrInfoText.setText(errorInfo == ErrorInfo.NOERROR ? "" : errorInfo + ": " + errorInfo.getMessage());
	}
}
