/*
 * Stand-in for the card reader's SDK (a Bluetooth card reader, not available here). It connects to
 * the chosen device over RFCOMM and plays a trade with a card taken from system properties:
 * qpos.track2 (track 2 data as digits with the separator D), qpos.pin, qpos.card (swipe or chip),
 * qpos.result (how a chip trade ends: APPROVED, the default, or DECLINED).
 * The card data is DUKPT-encrypted (ANSI X9.24-1:2009) under the demo BDK with a real KSN.
 */
package com.gardazo.xpos;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.gardazo.xpos.bt2mode.dbridge4.IBridgeAdapter;
import com.taldatec.moboplus.posutils.DUKPK2009_CBC;

import java.io.IOException;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class QPOSService {
	private static final String BDK = "0123456789ABCDEFFEDCBA9876543210";
	/** The transaction counter of the KSN, kept by the device across trades. */
	private static int ksnCounter = 0;

	private Handler handler;
	private QPOSServiceListener listener;
	private IBridgeAdapter bridge;
	private String onlineTlv;

	public enum CommunicationMode { BLUETOOTH_2Mode }

	public enum DoTradeResult { MCR, ICC }

	public enum EmvOption { START }

	public enum TransactionType { GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT }

	public enum TransactionResult { APPROVED, DECLINED }

	public enum Error { CMD_TIMEOUT }

	public enum Display { }

	public enum UpdateInformationResult { }

	public static QPOSService getInstance(CommunicationMode mode) {
		return new QPOSService();
	}

	public void setConext(Context context) {
	}

	/** Callbacks run on the handler's thread. */
	public void initListener(Handler handler, QPOSServiceListener listener) {
		this.handler = handler;
		this.listener = listener;
		bridge = new IBridgeAdapter(new IBridgeAdapter.EventHandler(handler.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					QPOSService.this.listener.onRequestQposConnected();
				} else if (msg.what == 2) {
					QPOSService.this.listener.onRequestQposDisconnected();
				}
			}
		});
	}

	public void connectBluetoothDevice(boolean autoConnect, int timeout, String address) {
		try {
			bridge.connectDevice(address);
		} catch (IOException e) {
			handler.post(new Runnable() {
				public void run() {
					listener.onRequestNoQposDetected();
				}
			});
		}
	}

	public void disconnectBT(String address) {
		bridge.disconnectDevice(address);
	}

	public void disconnectBT() {
		bridge.disconnectAll();
	}

	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
	}

	public void doTrade(int timeout) {
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestSetAmount();
			}
		});
	}

	public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType type) {
		handler.post(new Runnable() {
			public void run() {
				readCard();
			}
		});
	}

	/** The stand-in never asks for the time. */
	public void sendTime(String terminalTime) {
	}

	/** The stand-in never asks whether the server is connected. */
	public void isServerConnected(boolean connected) {
	}

	public void doEmvApp(EmvOption option) {
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestOnlineProcess(onlineTlv);
			}
		});
	}

	/** The stand-in keeps nothing of the ICC data. */
	public void anlysEmvIccData(String tlv) {
	}

	public void sendOnlineProcessResult(String tlv) {
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestTransactionResult(TransactionResult.valueOf(System.getProperty("qpos.result", "APPROVED")));
			}
		});
	}

	private void readCard() {
		String track2 = System.getProperty("qpos.track2", "6222021234567890123D30121010000012345");
		String pin = System.getProperty("qpos.pin", "123456");
		String ksn = String.format("FFFF9876543210E%05X", ++ksnCounter);
		byte[] byteKsn = DUKPK2009_CBC.parseHexStr2Byte(ksn);
		byte[] ipek = DUKPK2009_CBC.GenerateIPEK(byteKsn, DUKPK2009_CBC.parseHexStr2Byte(BDK));
		byte[] dataKey = DUKPK2009_CBC.GetDataKey(byteKsn, ipek);
		// ISO 9564 format 0: the PIN field xor the PAN field, which getPin does both ways.
		String pinField = pad(String.format("%02X", pin.length()) + pin, "F", 16);
		String pinBlock = encrypt("ECB", DUKPK2009_CBC.GetPinKeyVariant(byteKsn, ipek), DUKPK2009_CBC.getPin(track2, pinField));
		String track2Hex = pad(track2, "F", track2.length() + track2.length() % 2);
		String expiry = track2.substring(track2.indexOf('D') + 1, track2.indexOf('D') + 5);
		if ("chip".equals(System.getProperty("qpos.card", "swipe"))) {
			String plain = tlv("70", tlv("57", track2Hex));
			int lastDay = YearMonth.of(2000 + Integer.parseInt(expiry.substring(0, 2)), Integer.parseInt(expiry.substring(2))).lengthOfMonth();
			onlineTlv = tlv("5F24", expiry + lastDay) + tlv("C0", ksn) + tlv("C1", ksn)
					+ tlv("C2", encrypt("CBC", dataKey, pad(plain, "0", (plain.length() + 15) / 16 * 16)))
					+ tlv("C7", pinBlock);
			listener.onDoTradeResult(DoTradeResult.ICC, null);
		} else {
			String pan = DUKPK2009_CBC.gtPan(track2);
			Hashtable<String, String> decodeData = new Hashtable<String, String>();
			decodeData.put("maskedPAN", pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "*") + pan.substring(pan.length() - 4));
			decodeData.put("expiryDate", expiry);
			decodeData.put("serviceCode", track2.substring(track2.indexOf('D') + 5, track2.indexOf('D') + 8));
			decodeData.put("ksn", ksn);
			decodeData.put("trackksn", ksn);
			decodeData.put("pinKsn", ksn);
			decodeData.put("track2Length", String.valueOf(track2.length()));
			decodeData.put("encTrack2", encrypt("CBC", dataKey, pad(track2Hex, "F", (track2Hex.length() + 15) / 16 * 16)));
			decodeData.put("pinBlock", pinBlock);
			listener.onDoTradeResult(DoTradeResult.MCR, decodeData);
		}
	}

	private static String pad(String hex, String filler, int length) {
		StringBuilder sb = new StringBuilder(hex);
		while (sb.length() < length) {
			sb.append(filler);
		}
		return sb.toString();
	}

	private static String tlv(String tag, String valueHex) {
		return tag + String.format("%02X", valueHex.length() / 2) + valueHex;
	}

	/** Two-key triple DES, no padding; CBC from a zero IV. */
	private static String encrypt(String blockMode, byte[] key, String hex) {
		byte[] k = new byte[24];
		System.arraycopy(key, 0, k, 0, 16);
		System.arraycopy(key, 0, k, 16, 8);
		try {
			Cipher cipher = Cipher.getInstance("DESede/" + blockMode + "/NoPadding");
			if ("CBC".equals(blockMode)) {
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"), new IvParameterSpec(new byte[8]));
			} else {
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
			}
			return DUKPK2009_CBC.parseByte2HexStr(cipher.doFinal(DUKPK2009_CBC.parseHexStr2Byte(hex)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public interface QPOSServiceListener {
		void onRequestSetAmount();
		void onReturniccCashBack(Hashtable<String, String> result);
		void onRequestWaitingUser();
		void onRequestTransactionLog(String tlv);
		void onRequestTransactionResult(TransactionResult transactionResult);
		void onRequestTime();
		void onRequestDisplay(Display displayMsg);
		void onRequestSelectEmvApp(ArrayList<String> appList);
		void onGetPosComm(int mod, String amount, String posid);
		void onQposInfoResult(Hashtable<String, String> posInfoData);
		void onQposIdResult(Hashtable<String, String> posIdTable);
		void onRequestIsServerConnected();
		void onRequestFinalConfirm();
		void onRequestNoQposDetected();
		void onRequestQposConnected();
		void onRequestQposDisconnected();
		void onError(Error errorState);
		void onRequestUpdateWorkKeyResult(UpdateInformationResult result);
		void onReturnSetMasterKeyResult(boolean isSuccess);
		void onReturnPowerOffIccResult(boolean isSuccess);
		void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLen);
		void onReturnApduResult(boolean isSuccess, String apdu, int apduLen);
		void onReturnSetSleepTimeResult(boolean isSuccess);
		void onGetCardNoResult(String cardNo);
		void onRequestSignatureResult(byte[] signature);
		void onRequestCalculateMac(String calMac);
		void onRequestSetPin();
		void onGetInputAmountResult(boolean isSuccess, String amount);
		void onReturnCustomConfigResult(boolean isSuccess, String result);
		void onRequestOnlineProcess(String tlv);
		void onSetParamsResult(boolean isSuccess, Hashtable<String, Object> result);
		void onReturnDownloadRsaPublicKey(HashMap<String, String> publicKeyMap);
		void onDoTradeResult(DoTradeResult result, Hashtable<String, String> decodeData);
		void onConfirmAmountResult(boolean isSuccess);
		void onReturnGetPinResult(Hashtable<String, String> result);
		void onReturnPowerOffNFCResult(boolean isSuccess);
		void onReturnPowerOnNFCResult(boolean isSuccess, String ksn, String atr, int atrLen);
		void onCbcMacResult(String result);
		void onReadBusinessCardResult(boolean isSuccess, String tlv);
		void onWriteBusinessCardResult(boolean isSuccess);
		void onReturnNFCApduResult(boolean isSuccess, String apdu, int apduLen);
		void onBluetoothBonding();
		void onBluetoothBonded();
		void onBluetoothBondFailed();
		void onBluetoothBondTimeout();
		void onPinKey_TDES_Result(String result);
		void onUpdatePosFirmwareResult(UpdateInformationResult result);
		void onUpdateMasterKeyResult(boolean isSuccess, Hashtable<String, String> result);
		void onReturnReversalData(String tlv);
		void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> result);
		void onLcdShowCustomDisplay(boolean isSuccess);
		void onEmvICCExceptionData(String tlv);
		void onRequestBatchData(String tlv);
	}
}
