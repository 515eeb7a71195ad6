/*
 * Runs one card payment on a Bluetooth card reader driven by QPOSService and shows the amount,
 * card number and expiry date. Startup reads the payment parameters, picks a saved or newly chosen
 * reader, and connects after the user confirms. A message through mHandler then opens the link.
 * From there the reader's callbacks in MyListener move the trade along: amount request, card read,
 * then either the magnetic-stripe result or the EMV online step and final result. The static
 * CURRENT_STATE tracks the phase, and one shared progress dialog shows each step until a delayed
 * runnable dismisses it.
 */
package com.taldatec.moboplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.gardazo.xpos.QPOSService;
import com.taldatec.moboplus.params.PosPayParams;
import com.taldatec.moboplus.posutils.FormatUtils;
import com.taldatec.moboplus.posutils.QPosDecodeUtil;
import com.taldatec.moboplus.posutils.Tlv;
import com.taldatec.moboplus.posutils.TlvUtils;
import com.taldatec.moboplus.util.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * 移动支付环节
 */
public class MoPosPayActivity extends AbsMoboPlusActivity {

    /**
     * MSG_OPEN_POS is the message mHandler turns into a connect call. REQ_DEVICE_BLUETOOTH is the
     * request code used every time the device list activity is started for a result.
     */
    public static final int MSG_OPEN_POS = 1110;
    public static final int REQ_OPEN_BLUETOOTH = 1111;
    public static final int REQ_DEVICE_BLUETOOTH = 1112;

    /**
     * Phase values for CURRENT_STATE: FREE means idle or finished, CONNECTING is set just before
     * the Bluetooth connect, CONNECTED is never assigned here, and TRADING runs from reader
     * connection until a result or error.
     */
    public static final int STATE_FREE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_TRADING = 3;
    /**
     * Static, so the value is shared by every instance of this activity and outlives a single one.
     * The back key and the disconnect callback both branch on it.
     */
    public static int CURRENT_STATE = STATE_FREE;

    /**
     * Keys used both for the default SharedPreferences and for the extras read from the device
     * list's result Intent.
     */
    public static final String DEVICE_NAME = "device_name";
    public static final String DEVICE_ADDRESS = "device_address";

    //以下是可配置参数
    private PosPayParams mPosPayParams;


    private BluetoothAdapter mBluetoothAdapter;

    private QPOSService qposService;
    private MyListener myListener;

    private String mDeviceName;
    private String mDeviceAddress;

    private SharedPreferences preferences;
    private ProgressDialog mPosProgressDialog;

    private TextView posAmountView;
    private TextView posCardNoView;
    private TextView posCardValidityView;
    private TextView posTitleView;

    /**
     * Created when the activity is constructed, so it posts to the thread that built it. It also
     * runs the delayed dialog-closing runnable.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_OPEN_POS:
                    System.out.println("handler");
                    connectPosService();
                    break;
            }
        }
    };


    /**
     * Posted with a 1000 ms delay after each final status message, so the message stays readable
     * for one second before the dialog closes.
     */
    Runnable closeProgressRunnable = new Runnable() {
        @Override
        public void run() {
            closeProgress();
        }
    };


    @Override
    public String getTitleText() {
        return getString(R.string.pos_pay_title);
    }

    @Override
    public boolean hasBack() {
        return false;
    }

    @Override
    public boolean hasChangeDevice() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity needs this extra: init() dereferences mPosPayParams at once, so starting
        // without POS_PAY_PARAMS throws.
        mPosPayParams = (PosPayParams) getIntent().getSerializableExtra("POS_PAY_PARAMS");
        setContentView(R.layout.pos_pay_activity);
        init();
        openBlueTooth();
    }

    private void init() {
        posTitleView = (TextView) findViewById(R.id.pos_pay_title);
        posAmountView = (TextView) findViewById(R.id.pos_pay_amount);
        posCardNoView = (TextView) findViewById(R.id.pos_pay_card_no);
        posCardValidityView = (TextView) findViewById(R.id.pos_pay_card_validity);

        // The title view shows cashBackAmount as given, and the amount view shows the formatted
        // amount with a ￥ prefix.
        posTitleView.setText(mPosPayParams.cashBackAmount);
        posAmountView.setText("￥" + FormatUtils.formatAmount(mPosPayParams.amount));

        // mChangeDevice comes from the base class and is shown because hasChangeDevice() returns
        // true; clicking it reopens the device list.
        mChangeDevice.setOnClickListener(listener);
    }


    @Override
    protected void onDestroy() {
        // The reader is disconnected and released before the base class tears the activity down.
        clearPosService();
        super.onDestroy();
    }


    /**
     * Chooses which reader to use. With no saved address it opens the device list. With a saved
     * address it checks the bonded devices and either asks to connect or falls back to the list.
     */
    private void openBlueTooth() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "您的设备不支持蓝牙功能", 1000).show();
            return;
        }

        // Preferences are only loaded after this point, so when the adapter is missing the
        // preferences field stays null.
        mBluetoothAdapter.enable();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        mDeviceAddress = preferences.getString(DEVICE_ADDRESS, null);
        mDeviceName = preferences.getString(DEVICE_NAME, null);
        if (mDeviceAddress == null) {
            Intent intent = new Intent(this, MoPosBluetoothListActivity.class);
            startActivityForResult(intent, REQ_DEVICE_BLUETOOTH);
        } else {
            boolean hasBonded = hasBondedDevice(mDeviceAddress);
            showConnectDialog(hasBonded);
        }
    }


    /**
     * Scans the adapter's bonded devices for one whose address equals the saved one. On a match it
     * takes the device's current name and writes both values back to preferences. An empty bonded
     * set returns false. It needs mBluetoothAdapter and preferences to be set already, which
     * openBlueTooth guarantees.
     */
    private boolean hasBondedDevice(String mDeviceAddress) {
        boolean hasBonedDevice = false;
        // If there are paired devices
        Set<BluetoothDevice> mBluetoothDevices = mBluetoothAdapter.getBondedDevices();
        if (mBluetoothDevices.size() > 0) {
            for (BluetoothDevice device : mBluetoothDevices) {
                String deviceAddress = device.getAddress();
                if (!mDeviceAddress.equals(deviceAddress)) continue;
                mDeviceName = device.getName();
                preferences.edit().putString(DEVICE_ADDRESS, mDeviceAddress).commit();
                preferences.edit().putString(DEVICE_NAME, mDeviceName).commit();
                hasBonedDevice = true;
                break;
            }
        }
        return hasBonedDevice;
    }


    /**
     * An unbonded saved device leads to the device list. A bonded one gets a dialog showing its
     * name and address; "连接" (the negative button) starts the connection, and "取消" has no
     * listener, so it only closes the dialog.
     */
    private void showConnectDialog(boolean bondedDevice) {
        if (!bondedDevice) {
            Intent intent = new Intent(this, MoPosBluetoothListActivity.class);
            startActivityForResult(intent, REQ_DEVICE_BLUETOOTH);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            StringBuilder sb = new StringBuilder();
            sb.append("设备名称：" + mDeviceName + "\r\n");
            sb.append("设备地址：" + mDeviceAddress);
            builder.setTitle("是否连接设备？").setMessage(sb.toString());
            builder.setNegativeButton("连接", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    System.out.println("mDeviceAddress:" + mDeviceAddress);
                    System.out.println("mDeviceName:" + mDeviceName);
                    // The progress dialog must be showing before the service opens, because every
                    // later status update goes through changeProgressMsg, which does nothing when
                    // no dialog is visible.
                    showProgress("连接中....");
                    openPosService(QPOSService.CommunicationMode.BLUETOOTH_2Mode);
                }
            });
            builder.setPositiveButton("取消", null);
            Dialog dialog = builder.create();
            dialog.show();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == REQ_OPEN_BLUETOOTH) {
            System.out.println("蓝牙打开");
        } else if (resultCode == Activity.RESULT_OK && requestCode == REQ_DEVICE_BLUETOOTH) {
            if (data != null) {
                mDeviceAddress = data.getStringExtra(DEVICE_ADDRESS);
                mDeviceName = data.getStringExtra(DEVICE_NAME);
                System.out.println("mDeviceAddress:" + mDeviceAddress);
                System.out.println("mDeviceName:" + mDeviceName);
                // Both name and address must be non-empty. If either is missing, nothing is saved
                // and no connection is tried.
                if (!TextUtils.isEmpty(mDeviceAddress) && !TextUtils.isEmpty(mDeviceName)) {
                    // This local shadows the preferences field and fetches the default preferences
                    // again, so the path works even if openBlueTooth never set the field.
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    preferences.edit().putString(DEVICE_ADDRESS, mDeviceAddress).commit();
                    preferences.edit().putString(DEVICE_NAME, mDeviceName).commit();
                    showProgress("连接中....");
                    openPosService(QPOSService.CommunicationMode.BLUETOOTH_2Mode);

                }
            }

        }
    }

    /**
     * Public click handler that takes a View. It refuses to open the device list unless an adapter
     * exists and is enabled.
     */
    public void onBtnDiscoveryEquipClick(View v) {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Toast.makeText(this, "请先将蓝牙打开", 1000).show();
        } else {
            Intent intent = new Intent(this, MoPosBluetoothListActivity.class);
            startActivityForResult(intent, REQ_DEVICE_BLUETOOTH);
        }
    }


    /**
     * Builds a new listener on each call and binds it to the service instance for the given mode.
     * Callbacks are delivered through a Handler on the calling thread's looper. The actual connect
     * is posted as MSG_OPEN_POS, so it runs after the current click or result handling returns. If
     * getInstance returns null, only a toast is shown.
     */
    private void openPosService(QPOSService.CommunicationMode communicationMode) {
        myListener = new MyListener();
        qposService = QPOSService.getInstance(communicationMode);
        if (qposService == null) {
            Toast.makeText(this, "初始化QPOSService失败", 1000).show();
        } else {
            qposService.setConext(getApplicationContext());
            qposService.initListener(new Handler(Looper.myLooper()), myListener);
            mHandler.sendEmptyMessage(MSG_OPEN_POS);
        }
    }


    /**
     * An empty address only logs. Otherwise the phase becomes CONNECTING before the connect call,
     * so a disconnect reported during the attempt still shows its message.
     */
    private void connectPosService() {
        if (TextUtils.isEmpty(mDeviceAddress)) {
            System.out.println("TextUtils.isEmpty");
        } else {
            CURRENT_STATE = STATE_CONNECTING;
            qposService.connectBluetoothDevice(true, 25, mDeviceAddress);
        }
    }

    private void clearPosService() {
        if (qposService != null) {
            // The phase is reset to FREE before disconnecting, so the onRequestQposDisconnected
            // that follows stays silent instead of showing "设备已断开!". If the service was never
            // opened, nothing happens.
            CURRENT_STATE = STATE_FREE;
            // Disconnects the specific address when one is known, then calls the parameterless
            // disconnect, then releases the service.
            if(!TextUtils.isEmpty(mDeviceAddress)) qposService.disconnectBT(mDeviceAddress);
            qposService.disconnectBT();
            qposService.onDestroy();
        }
    }


    /**
     * Receives every QPOSService callback on the handler thread given in initListener. Only the
     * connect, amount, time, server-check, trade-result, online-process, final-result, disconnect
     * and error callbacks act; the rest are left empty.
     */
    private class MyListener implements QPOSService.QPOSServiceListener {

        /**
         * Sent by the reader after doTrade. It answers with amount, cash-back amount and currency
         * code taken unchanged from mPosPayParams, and maps the integer type to the service's
         * enum.
         */
        public void onRequestSetAmount() {
            System.out.println("(2)onRequestSetAmount");
            qposService.setAmount(mPosPayParams.amount, mPosPayParams.cashBackAmount,
                    mPosPayParams.currencyCode, parseTransactionType(mPosPayParams.type));
        }

        @Override
        public void onReturniccCashBack(Hashtable<String, String> result) {
        }

        @Override
        public void onRequestWaitingUser() {
            System.out.println("onRequestWaitingUser");

        }

        @Override
        public void onRequestTransactionLog(String tlv) {


        }

        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
            System.out.println("onRequestTransactionResult:" + transactionResult);

            // Every final EMV result ends the trade. Anything other than APPROVED is shown as a
            // failure, and the dialog closes one second later.
            CURRENT_STATE = STATE_FREE;

            if (transactionResult == QPOSService.TransactionResult.APPROVED) {

                changeProgressMsg("交易完成!");
                mHandler.postDelayed(closeProgressRunnable, 1000);

            } else {
                changeProgressMsg("交易失败!");
                mHandler.postDelayed(closeProgressRunnable, 1000);
            }
        }

        @Override
        public void onRequestTime() {
            // Replies with the terminal's local clock as a 14-digit string, year first and seconds
            // last.
            String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
            qposService.sendTime(terminalTime);
        }

        @Override
        public void onRequestDisplay(QPOSService.Display displayMsg) {
            System.out.println("onRequestDisplay");

        }

        @Override
        public void onRequestSelectEmvApp(ArrayList<String> appList) {

        }

        @Override
        public void onGetPosComm(int mod, String amount, String posid) {
        }

        @Override
        public void onQposInfoResult(Hashtable<String, String> posInfoData) {
        }

        @Override
        public void onQposIdResult(Hashtable<String, String> posIdTable) {
        }

        @Override
        public void onRequestIsServerConnected() {
            System.out.println("onRequestIsServerConnected");
            // Always reports that the server is connected, without checking anything.
            qposService.isServerConnected(true);
        }

        @Override
        public void onRequestFinalConfirm() {

        }

        /**
         * No reader found: show the message, close the dialog after one second, and go back to
         * FREE.
         */
        @Override
        public void onRequestNoQposDetected() {
            changeProgressMsg("未检测到设备!");
            mHandler.postDelayed(closeProgressRunnable, 1000);
            CURRENT_STATE = STATE_FREE;
        }

        @Override
        public void onRequestQposConnected() {
            // Connection succeeded: the phase moves to TRADING and the trade starts with a fixed
            // 30 passed to doTrade. The amount and card callbacks follow from this call.
            CURRENT_STATE = STATE_TRADING;
            changeProgressMsg("交易中....");
            System.out.println("(1)onRequestQposConnected");
            qposService.doTrade(30);
        }

        @Override
        public void onRequestQposDisconnected() {
            System.out.println("onRequestQposDisconnected");
            // Shows the disconnect message only if a connection or trade was in progress.
            // Disconnects after completion or from clearPosService arrive with FREE and show
            // nothing.
            if (CURRENT_STATE != STATE_FREE) {
                changeProgressMsg("设备已断开!");
                mHandler.postDelayed(closeProgressRunnable, 1000);
            }
            CURRENT_STATE = STATE_FREE;
        }

        @Override
        public void onError(QPOSService.Error errorState) {
            System.out.println("onError:" +errorState.toString());
            // A command timeout gets its own message and every other error is a generic failure.
            // Both close the dialog after one second and reset to FREE.
            if (errorState == QPOSService.Error.CMD_TIMEOUT) {

                changeProgressMsg("交易超时!");
                mHandler.postDelayed(closeProgressRunnable, 1000);
                CURRENT_STATE = STATE_FREE;

            } else {
                changeProgressMsg("交易失败!");
                mHandler.postDelayed(closeProgressRunnable, 1000);
                CURRENT_STATE = STATE_FREE;
            }
        }

        @Override
        public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult updateInformationResult) {
        }

        @Override
        public void onReturnSetMasterKeyResult(boolean isSuccess) {
        }

        @Override
        public void onReturnPowerOffIccResult(boolean isSuccess) {
        }

        @Override
        public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLen) {
        }

        @Override
        public void onReturnApduResult(boolean isSuccess, String apdu, int apduLen) {
        }

        @Override
        public void onReturnSetSleepTimeResult(boolean isSuccess) {
        }

        @Override
        public void onGetCardNoResult(String cardNo) {
        }

        @Override
        public void onRequestSignatureResult(byte[] signature) {
        }

        @Override
        public void onRequestCalculateMac(String calMac) {
        }

        @Override
        public void onRequestSetPin() {
        }

        @Override
        public void onGetInputAmountResult(boolean isSuccess, String amount) {
        }

        @Override
        public void onReturnCustomConfigResult(boolean isSuccess, String result) {
        }

        /**
         * Reached only on the chip path, after doEmvApp(START). It parses the TLV string into a
         * tag map, shows the expiry date from tag 5F24, and decrypts C2 using C0 and the fixed
         * key. Track 2 is then pulled from tag 57 inside tag 70 of the decrypted TLV, and the card
         * number is taken from it. Every get() assumes its tag is present; a missing one throws
         * NullPointerException inside this callback.
         */
        @Override
        public void onRequestOnlineProcess(String tlv) {
            System.out.println("onRequestOnlineProcess");

            qposService.anlysEmvIccData(tlv);

            // The fixed reply goes to the reader before any local parsing, so the device gets its
            // answer even if the decoding below throws.
            qposService.sendOnlineProcessResult("8A023030");
            java.util.Map<String, Tlv> map = TlvUtils.builderTlvMap(tlv);
            Tlv expDate = map.get("5F24");
            System.out.println("expDate:" + expDate.getValue());

            posCardValidityView.setText("截止" + FormatUtils.formatExpiryDate(expDate.getValue()));


            Tlv c0 = map.get("C0"); // KSN

            Tlv c2 = map.get("C2"); //密文data
            String bdk = "0123456789ABCDEFFEDCBA9876543210";
            String decrypt = QPosDecodeUtil.decodeEncTrack2String(bdk, c0.getValue(), c2.getValue());
            java.util.Map<String, Tlv> decrypttop = TlvUtils.builderTlvMap(decrypt);
            String field70 =  decrypttop.get("70").getValue();
            java.util.Map<String, Tlv> fieldtop = TlvUtils.builderTlvMap(field70);

            String track2 = fieldtop.get("57").getValue();

            String cardNo = QPosDecodeUtil.decodeEncTrack2CardNo(track2);
            // The regex replaces every character that has at least six characters before it and
            // four after it. For example, a 16-digit number logs as 6 digits, 6 asterisks and 4
            // digits.
            System.out.println("卡号："+cardNo.replaceAll("(?<=.{6}).(?=.{4})", "*"));

            posCardNoView.setText(cardNo);

            Tlv c7 = map.get("C7");
            Tlv c1 = map.get("C1");
            // The PIN decoder takes the fixed key, the C1 and C7 values and the decrypted track 2.
            String password = QPosDecodeUtil.decodePinBlock2Pin(bdk, c1.getValue(), c7.getValue(), track2); // 获取密码
        }


        @Override
        public void onSetParamsResult(boolean isSuccess, Hashtable<String, Object> result) {
        }

        @Override
        public void onReturnDownloadRsaPublicKey(HashMap<String, String> publicKeyMap) {
        }


        /**
         * A chip read (ICC) only starts EMV processing; the trade then finishes through
         * onRequestOnlineProcess and onRequestTransactionResult. A swipe (MCR) is finished
         * entirely here. Any other result does nothing, so the phase stays TRADING and the
         * progress dialog stays open.
         */
        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
            System.out.println("onDoTradeResult");
            if (result == QPOSService.DoTradeResult.ICC) {
                /** 读取IC卡后调用start-emv app processing 这会出现数据传输交互*/
                qposService.doEmvApp(QPOSService.EmvOption.START);
            } else if (result == QPOSService.DoTradeResult.MCR) {
                String formatID = decodeData.get("formatID");
                String maskedPAN = decodeData.get("maskedPAN");
                String expiryDate = decodeData.get("expiryDate");
                System.out.println("expiryDate:" + expiryDate);
                String cardHolderName = decodeData.get("cardholderName");
                System.out.println("cardHolderName:" + cardHolderName);
                String ksn = decodeData.get("ksn");
                String serviceCode = decodeData.get("serviceCode");
                System.out.println("serviceCode:" + serviceCode);
                String track1Length = decodeData.get("track1Length");
                String track2Length = decodeData.get("track2Length");
                String track3Length = decodeData.get("track3Length");
                String encTracks = decodeData.get("encTracks");
                String encTrack1 = decodeData.get("encTrack1");
                String encTrack2 = decodeData.get("encTrack2");
                String encTrack3 = decodeData.get("encTrack3");
                String partialTrack = decodeData.get("partialTrack");
                String pinKsn = decodeData.get("pinKsn");
                String trackksn = decodeData.get("trackksn");
                String pinBlock = decodeData.get("pinBlock");
                String encPAN = decodeData.get("encPAN");
                String trackRandomNumber = decodeData.get("trackRandomNumber");
                String pinRandomNumber = decodeData.get("pinRandomNumber");

                String bdk = "0123456789ABCDEFFEDCBA9876543210";

                // Track 2 is decrypted from encTrack2 with trackksn and the fixed key. The card
                // number is derived from that plain track 2, and the PIN from pinKsn and pinBlock.
                String track2 = QPosDecodeUtil.decodeEncTrack2String(bdk, trackksn, encTrack2);


                String cardNo = QPosDecodeUtil.decodeEncTrack2CardNo(track2);
                String password = QPosDecodeUtil.decodePinBlock2Pin(bdk, pinKsn, pinBlock, track2); // 获取密码

                posCardNoView.setText(cardNo);
                posCardValidityView.setText("截止" + FormatUtils.formatExpiryDate(expiryDate));

                // The log prints the masked PAN supplied by the reader, not the decrypted number
                // shown on screen.
                System.out.println("卡号：" + maskedPAN);

                // The swipe path has no separate final-result callback, so it marks the trade FREE
                // and shows completion itself.
                CURRENT_STATE = STATE_FREE;

                changeProgressMsg("交易完成!");
                mHandler.postDelayed(closeProgressRunnable, 1000);


            }
        }

        @Override
        public void onConfirmAmountResult(boolean isSuccess) {

        }

        @Override
        public void onReturnGetPinResult(Hashtable<String, String> result) {
        }


        @Override
        public void onReturnPowerOffNFCResult(boolean isSuccess) {

        }

        @Override
        public void onReturnPowerOnNFCResult(boolean isSuccess, String ksn, String atr, int atrLen) {

        }

        @Override
        public void onCbcMacResult(String result) {

        }

        @Override
        public void onReadBusinessCardResult(boolean isSuccess, String tlv) {
        }

        @Override
        public void onWriteBusinessCardResult(boolean isSuccess) {
        }


        @Override
        public void onReturnNFCApduResult(boolean isSuccess, String apdu, int apduLen) {
        }


        @Override
        public void onBluetoothBonding() {

        }

        @Override
        public void onBluetoothBonded() {

        }

        @Override
        public void onBluetoothBondFailed() {
        }

        @Override
        public void onBluetoothBondTimeout() {

        }

        @Override
        public void onPinKey_TDES_Result(String result) {
        }

        @Override
        public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {
        }

        @Override
        public void onUpdateMasterKeyResult(boolean isSuccess, Hashtable<String, String> result) {
        }

        @Override
        public void onReturnReversalData(String tlv) {
        }

        @Override
        public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> result) {
        }

        @Override
        public void onLcdShowCustomDisplay(boolean isSuccess) {
        }

        @Override
        public void onEmvICCExceptionData(String tlv) {
        }


        @Override
        public void onRequestBatchData(String tlv) {
        }
    }


    /**
     * Lazily creates one non-cancelable dialog and reuses it, so every later message updates the
     * same window.
     */
    private void showProgress(String msg) {
        if (mPosProgressDialog == null) {
            mPosProgressDialog = new ProgressDialog(this);
            mPosProgressDialog.setCancelable(false);
        }
        mPosProgressDialog.setMessage(msg);
        mPosProgressDialog.show();
    }


    /**
     * Does nothing unless the dialog exists and is showing, so callbacks that arrive after it
     * closes are ignored.
     */
    private void changeProgressMsg(String msg) {
        if (mPosProgressDialog != null && mPosProgressDialog.isShowing()) {
            mPosProgressDialog.setMessage(msg);
        }
    }

    /**
     * Same visibility check as changeProgressMsg, so a second delayed close is harmless.
     */
    private void closeProgress() {
        if (mPosProgressDialog != null && mPosProgressDialog.isShowing()) {
            mPosProgressDialog.dismiss();
        }
    }


    /**
     * Change-device button: opens the device list. A successful pick reconnects through
     * onActivityResult.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MoPosPayActivity.this, MoPosBluetoothListActivity.class);
            startActivityForResult(intent, REQ_DEVICE_BLUETOOTH);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press is always consumed. While not FREE it tears the reader connection
        // down instead of leaving; only when FREE does it ask whether to quit.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if(CURRENT_STATE != STATE_FREE){
                clearPosService();
            } else {
                exit();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * On "确定" it sets the exit result code, tells the application about the manual exit, and
     * releases the reader. "取消" only closes the dialog.
     */
    private void exit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("是否退出移动支付服务?");
        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setResult(Constants.RESULT_CODE_EXIT);
                MoboPlusApplication.getApplication().onExitProgramManually();
                clearPosService();
            }
        });
        builder.setPositiveButton("取消", null);
        // Returning false lets the dialog handle every key normally, including back.
        builder.setOnKeyListener(new Dialog.OnKeyListener() {
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                return false;
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Maps the integer type from PosPayParams to the service enum. Any value not in the switch,
     * such as an unknown type code, falls back to GOODS.
     */
    private QPOSService.TransactionType parseTransactionType(int type) {
        QPOSService.TransactionType transactionType = QPOSService.TransactionType.GOODS;
        switch (type) {
            case PosPayParams.TYPE_GOODS:
                transactionType = QPOSService.TransactionType.GOODS;
                break;
            case PosPayParams.TYPE_SERVICES:
                transactionType = QPOSService.TransactionType.SERVICES;
                break;
            case PosPayParams.TYPE_CASHBACK:
                transactionType = QPOSService.TransactionType.CASHBACK;
                break;
            case PosPayParams.TYPE_INQUIRY:
                transactionType = QPOSService.TransactionType.INQUIRY;
                break;
            case PosPayParams.TYPE_TRANSFER:
                transactionType = QPOSService.TransactionType.TRANSFER;
                break;
            case PosPayParams.TYPE_PAYMENT:
                transactionType = QPOSService.TransactionType.PAYMENT;
                break;
        }
        return transactionType;
    }


}
