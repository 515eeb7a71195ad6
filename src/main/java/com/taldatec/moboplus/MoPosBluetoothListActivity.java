/*
 * Shows the phone's paired Bluetooth devices and hands the chosen device's address and name back
 * to the caller as the activity result. A broadcast receiver, registered before super.onCreate,
 * collects scan results. Found devices that are not bonded go into mUnBondedDevices. When
 * discovery finishes, the dialog closes and the bonded list is reloaded into the adapter. Only
 * bonded devices are ever passed to the adapter, so the unbonded list only decides whether the
 * empty-list tip shows.
 */
package com.taldatec.moboplus;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.taldatec.moboplus.adapter.BlueDeviceAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 蓝牙列表界面
 */
public class MoPosBluetoothListActivity extends AbsMoboPlusActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Request code for the system Bluetooth settings screen; onActivityResult reloads bonded
	 * devices without checking it.
	 */
	public static final int REQ_SETTING = 999;
	private BluetoothAdapter mBluetoothAdapter;
	private ListView mListView;
	private BlueDeviceAdapter mAdapter;
	private BlueToothReceiver mBlueToothReceiver;
	/**
	 * Filled only by the receiver with found devices that are not bonded; read only by
	 * onFinishDiscovery's emptiness check.
	 */
	private List<BluetoothDevice> mUnBondedDevices = new ArrayList<BluetoothDevice>();
	/**
	 * onItemClick indexes this list by click position, so it must match the order the adapter was
	 * last given.
	 */
	private List<BluetoothDevice> mBondedDevices = new ArrayList<BluetoothDevice>();
	/**
	 * Given to the adapter at creation only; later refreshes pass mBondedDevices through
	 * updateAdapter.
	 */
	private List<BluetoothDevice> allDevices = new ArrayList<BluetoothDevice>();// 默认全部设置为已绑定的设备
	private ProgressDialog mPosProgressDialog;

	public String getTitleText() {
		return "设备列表";
	}

	public boolean hasBack() {
		return false;
	}

	protected void onCreate(Bundle savedInstanceState) {
		// Registered first so found and discovery-finished broadcasts reach the receiver;
		// onDestroy unregisters it.
		registBlueToothReceiver();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pos_pay_blue_device_activity);
		mListView = (ListView) findViewById(R.id.pos_pay_blue_device_listview);
		mAdapter = new BlueDeviceAdapter(this, allDevices);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// init calls updateAdapter, so it must run after mAdapter is created.
		init();
	}

	protected void onDestroy() {
		unRegistBlueToothReceiver();
		closeProgress();
		// A discovery left running is stopped here so it does not outlive the screen.
		if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}
		super.onDestroy();
	}

	private void init() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mBondedDevices.clear();
		Set<BluetoothDevice> mBluetoothDevices = mBluetoothAdapter
				.getBondedDevices();
		mBondedDevices.addAll(mBluetoothDevices);
		mAdapter.updateAdapter(mBondedDevices);
	}

	/**
	 * Clears both lists so devices from an earlier scan are not counted, then restarts discovery;
	 * the receiver's finish broadcast closes the dialog.
	 */
	private void searchDevice() {
		showProgress("设备扫描中....");
		mBondedDevices.clear();
		mUnBondedDevices.clear();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> mBluetoothDevices = mBluetoothAdapter
				.getBondedDevices();
		mBondedDevices.addAll(mBluetoothDevices);
		System.out.println("mBondedDevices-size:" + mBondedDevices.size());
		// 判断是否在搜索,如果在搜索，就取消搜索
		if (mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}
		// 开始搜索
		mBluetoothAdapter.startDiscovery();
	}

	public void reSearchClick(View v) {
		searchDevice();
	}

	private void showProgress(String msg) {
		// One dialog is created and reused across scans; only its message changes.
		if (mPosProgressDialog == null) {
			mPosProgressDialog = new ProgressDialog(this);
		}
		mPosProgressDialog.setMessage(msg);
		mPosProgressDialog.show();
	}

	private void closeProgress() {
		if (mPosProgressDialog != null && mPosProgressDialog.isShowing()) {
			mPosProgressDialog.dismiss();
		}
	}

	private void onFinishDiscovery() {
		// Example: nothing bonded and nothing found shows the tip; one unbonded device found with
		// none bonded hides the tip, yet the list stays empty because only bonded devices are
		// reloaded.
		if (mBondedDevices.size() == 0 && mUnBondedDevices.size() == 0) {
			findViewById(R.id.pos_pay_devicelist_tips).setVisibility(
					View.VISIBLE);
		} else {
			findViewById(R.id.pos_pay_devicelist_tips)
					.setVisibility(View.GONE);
			mBondedDevices.clear();
			Set<BluetoothDevice> mBluetoothDevices = mBluetoothAdapter
					.getBondedDevices();
			mBondedDevices.addAll(mBluetoothDevices);
			mAdapter.updateAdapter(mBondedDevices);
		}
	}

	private void registBlueToothReceiver() {
		mBlueToothReceiver = new BlueToothReceiver();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(BluetoothDevice.ACTION_FOUND);
		mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mBlueToothReceiver, mFilter);
	}

	private void unRegistBlueToothReceiver() {
		unregisterReceiver(mBlueToothReceiver);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// With three bonded devices, position 3 opens Bluetooth settings and positions 0 to 2
		// return that device.
		if (mBondedDevices.size() == position) {
			Intent settintIntent = new Intent(
					Settings.ACTION_BLUETOOTH_SETTINGS);
			startActivityForResult(settintIntent, REQ_SETTING);
		} else {
			BluetoothDevice device = mBondedDevices.get(position);
			Intent data = new Intent();
			data.putExtra("device_address", device.getAddress());
			data.putExtra("device_name", device.getName());
			setResult(RESULT_OK, data);
			finish();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("onActivityResult-settings:" + resultCode);
		// Runs for any request and result code, so devices paired in settings appear on return.
		mBondedDevices.clear();
		Set<BluetoothDevice> mBluetoothDevices = mBluetoothAdapter
				.getBondedDevices();
		mBondedDevices.addAll(mBluetoothDevices);
		mAdapter.updateAdapter(mBondedDevices);
	}

	private class BlueToothReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			/**
			 * 寻找到设备
			 */
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				System.out.println("ACTION_FOUND");
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				System.out.println("device.getBondState():"
						+ device.getBondState());
				// Bonded devices are skipped because the bonded list is reread from the adapter
				// when discovery finishes.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mUnBondedDevices.add(device);
					System.out.println("device-name:" + device.getName());
					System.out.println("device-address:" + device.getAddress());
				}
				return;
			}
			/**
			 * 寻找设备完成
			 */
			if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				System.out.println("ACTION_DISCOVERY_FINISHED");
				// When discovery finishes, the progress dialog is hidden and the list refreshed.
				closeProgress();
				onFinishDiscovery();
				return;
			}
		}
	}

}
