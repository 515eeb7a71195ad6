/*
 * Serves as the process-wide application object. onCreate stores itself and the private
 * SharedPreferences in static fields, initializes Types, MoSecure and the native module, then
 * reloads session fields that earlier runs serialized into preferences: cards, selected pay
 * result, login flag, user name and the e-bank flag. Each session setter updates its in-memory
 * field and writes it back through putCachedRuntimeData, so sSharedPreferences must be set before
 * any of these helpers run. A background update check posts its outcome to updateHandler, which
 * rebroadcasts it as ACTION_UPDATE. The two pay-card strings are stored separately, each encrypted
 * with DESCrypto under its own key prefix.
 */
package com.taldatec.moboplus;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.taldatec.moboplus.types.MoAccPaySelectResult;
import com.taldatec.moboplus.types.MoCards;
import com.taldatec.moboplus.types.Types;
import com.taldatec.moboplus.util.Constants;
import com.taldatec.moboplus.util.DESCrypto;
import com.taldatec.moboplus.util.NetWorkConnector;
import com.taldatec.moboplus.util.Util;
import com.taldatec.moboplus.util.XMLParser;
import com.taldatec.mosecure.MoSecure;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobo.ndk.MOpensslmodule;

import org.json.JSONArray;
import org.json.JSONException;

public class MoboPlusApplication extends Application {
	
	/**
	 * Keeps a most-recent-first list of up to MAX_NUM user names and persists it as a JSON array
	 * under TAG_CACHED_USERNAME in the package's private preferences. As an inner class it uses
	 * the outer Application's getSharedPreferences.
	 */
	public class CachedUserName {
		public static final String TAG_CACHED_USERNAME = "CACHED_USERNAME";
		public static final int MAX_NUM = 5;
		List<String> mUserNameList;
		
		public CachedUserName() {
			mUserNameList = new ArrayList<String>();
		}
		
		public void add(String value) {
			// Removing an existing entry first keeps the list free of duplicates and moves a
			// reused name to the front; for example, [a, b, c] plus b gives [b, a, c].
			if (mUserNameList.contains(value)) {
				mUserNameList.remove(value);
			}
			mUserNameList.add(0, value);
			removeExtraValues();
		}
		
		/**
		 * Trims everything from index MAX_NUM onward; for example, six names [f, a, b, c, d, e]
		 * lose e. Tail values are collected first and then removed by value, which works here
		 * because add keeps entries unique.
		 */
		private void removeExtraValues() {
			if (mUserNameList.size() > MAX_NUM) {
				ArrayList<String> remNo = new ArrayList<String>();
				for (int i = MAX_NUM; i < mUserNameList.size(); i ++) {
					remNo.add(mUserNameList.get(i));
				}
				for (String no : remNo) {
					mUserNameList.remove(no);
				}
			} else {
				return;
			}
		}
		
		public String[] getValues() {
			return mUserNameList.toArray(new String[mUserNameList.size()]);
		}
		
		public void loadCachedPhoneNumber() {
			// Clearing first makes a reload replace the current list rather than merge with it.
			mUserNameList.clear();
			String json = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getString(TAG_CACHED_USERNAME, "[]");
			JSONArray array;
			try {
				array = new JSONArray(json);
				// Walks the stored array from last to first because add inserts at index 0, so the
				// saved order comes back unchanged. Malformed stored JSON leaves the list empty.
				for (int i = array.length() - 1; i >= 0; i --) {
					String userName = array.getString(i);
					add(userName);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Writes the current list in display order. Nothing reaches storage until this is called,
		 * so add alone does not persist anything.
		 */
		public void saveCachedPhoneNumber() {
			String[] numbers = getValues();
			JSONArray array = new JSONArray();
			for (String userName : numbers) {
				array.put(userName);
			}
			SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
	    	ed.putString(TAG_CACHED_USERNAME, array.toString());
	    	ed.commit();
		}
	}
	
    /**
     * Mirrors the TAG_HAS_TRIED_EBANK_PAY cache entry and stays false when nothing is stored.
     */
    private boolean mHasTriedEBankPay = false;
	/**
	 * Key prefixes passed to DESCrypto for the credit-card and save-card strings; each encrypted
	 * string is stored under its own TAG_PAY_* preference name.
	 */
	public static final String TAG_PAY_CREDIT_CARD_KEY = "mobao_cck_";
    public static final String TAG_PAY_SAVE_CARD_KEY = "mobao_sck_";
	public static final String TAG_PAY_CREDIT_CARD = "PAY_CREDIT_CARD";
    public static final String TAG_PAY_SAVE_CARD = "PAY_SAVE_CARD";
    /**
     * Preference keys for the serialized session state that onCreate reloads and that
     * onExitProgramManually and onProgramCreated remove.
     */
    public static final String TAG_MO_CARDS = "MO_CARDS";
    public static final String TAG_SELECT_MOACCPAY_RESULT = "SELECT_MOACCPAY_RESULT";
    public static final String TAG_LOGIN_FLAG = "LOGIN_FLAG";
    public static final String TAG_USER_NAME = "USER_NAME";
    public static final String TAG_HAS_TRIED_EBANK_PAY = "HAS_TRIED_EBANK_PAY";
    /**
     * ACTION_UPDATE carries the update Bundle under the DATA_UPDATE extra; ACTION_EXIT is
     * broadcast on manual exit.
     */
    public static final String ACTION_UPDATE = "ACTION_UPDATE";
    public static final String ACTION_EXIT = "ACTION_EXIT";
    public static final String DATA_UPDATE = "DATA_UPDATE";
    
    /**
     * Set in onCreate and held statically so code without a Context can read preferences; it is
     * null until onCreate runs.
     */
    private static SharedPreferences sSharedPreferences;
	private static MoboPlusApplication sApplication;
	private MOpensslmodule mOpensslModule;
	/**
	 * Wall-clock time of the last setMoAccDymCodeSendTick call. It is zero until first set and is
	 * never persisted, so it resets when the process restarts.
	 */
	private long mMoAccDymCodeSendTick;
	private MoCards mMoCards;
	private MoAccPaySelectResult mSelectMoAccPayResult;
	private String mLoginFlag;
	private String mUserName;
	private CachedUserName mCachedUserName;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come before the getCachedRuntimeData calls below, which read through this static
		// field.
		sSharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		sApplication = this;
		Types.initialize(this);
		mOpensslModule = new MOpensslmodule();
		mCachedUserName = new CachedUserName();
		MoSecure.initialize(Constants.URL_COMMUNICATION, Constants.URL_KEYBOARD);
		
		mMoCards = (MoCards) getCachedRuntimeData(TAG_MO_CARDS);
		mSelectMoAccPayResult = (MoAccPaySelectResult) getCachedRuntimeData(TAG_SELECT_MOACCPAY_RESULT);
		mLoginFlag = (String) getCachedRuntimeData(TAG_LOGIN_FLAG);
		mUserName = (String) getCachedRuntimeData(TAG_USER_NAME);
		// Boolean.TRUE.equals yields false for a missing or undeserializable entry instead of
		// failing on null unboxing.
		mHasTriedEBankPay = Boolean.TRUE.equals(getCachedRuntimeData(TAG_HAS_TRIED_EBANK_PAY));
	}

    /**
     * Encrypts the string with the credit-card key prefix, stores the Base64 result, and commits
     * synchronously.
     */
    public void saveCreditCard(String banks){
        byte[] srcData = banks.getBytes();
        String s = DESCrypto.encryptToBase64String(TAG_PAY_CREDIT_CARD_KEY, srcData);
        SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(TAG_PAY_CREDIT_CARD, s);
        ed.commit();
    }

    /**
     * Returns null when nothing is stored; otherwise it returns the decrypted bytes read as UTF-8.
     * getSaveCard works the same way with its own key and prefix.
     */
    public String getCreditCard(){
        SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        String banks = sp.getString(TAG_PAY_CREDIT_CARD, "");
        String name = null;
        if (banks != null && banks.length() != 0) {
            byte[] srcData = DESCrypto.decrypt(TAG_PAY_CREDIT_CARD_KEY, banks);
            name = "";
            try {
                name = new String(srcData, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return name;
    }

    /**
     * Follows the same steps as saveCreditCard but uses the save-card key and prefix, so the two
     * values never overwrite each other.
     */
    public void saveSaveCard(String banks){
        byte[] srcData = banks.getBytes();
        String s = DESCrypto.encryptToBase64String(TAG_PAY_SAVE_CARD_KEY, srcData);
        SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(TAG_PAY_SAVE_CARD, s);
        ed.commit();
    }

    public String getSaveCard(){
        SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        String banks = sp.getString(TAG_PAY_SAVE_CARD, "");
        String name = null;
        if (banks != null && banks.length() != 0) {
            byte[] srcData = DESCrypto.decrypt(TAG_PAY_SAVE_CARD_KEY, banks);
            name = "";
            try {
                name = new String(srcData, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return name;
    }
	
	/**
	 * Returns null for a missing key, for an empty stored string, and for any deserialization
	 * failure, which is only logged. Callers cast the result to the type they stored.
	 */
	private Serializable getCachedRuntimeData(String tag) {
		Serializable serializable = null;
		String serializeString = sSharedPreferences.getString(tag , null);
		if (serializeString != null) {
			try {
				if (serializeString.length() > 0) {
					serializable = Util.deserializeObject(serializeString);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return serializable;
	}
	
    /**
     * Serializes the value and commits it synchronously. It returns false and writes nothing when
     * serialization throws IOException.
     */
    private boolean putCachedRuntimeData(String tag, Serializable data){
    	boolean result = false;
    	String serializeString;
		try {
			serializeString = Util.serializeObject(data);
	    	sSharedPreferences.edit().putString(tag, serializeString).commit();
	    	result = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return result;
    }
    
    /**
     * Commits only when the key exists, so repeated clears cost no write.
     */
    private void removeCachedRuntimeData(String tag){
    	if (sSharedPreferences.contains(tag)){
	    	sSharedPreferences.edit().remove(tag).commit();
    	}
    }
	
	public MOpensslmodule getOpensslModule(){
		return mOpensslModule;
	}
	
	public static SharedPreferences getSharedPreferences(){
		return sSharedPreferences;
	}
	
	public static MoboPlusApplication getApplication(){
		return sApplication;
	}
	
	public boolean hasSelectMoAccPayResult(){
		return mSelectMoAccPayResult != null;
	}
	
	public void setSelectMoAccPayResult(MoAccPaySelectResult selectMoAccPayResult){
		this.mSelectMoAccPayResult = selectMoAccPayResult;
		putCachedRuntimeData(TAG_SELECT_MOACCPAY_RESULT, this.mSelectMoAccPayResult);
	}
	
	public MoAccPaySelectResult getSelectMoAccPayResult(){
		return mSelectMoAccPayResult;
	}
	
	/**
	 * Treats both null and the empty string as having no login flag.
	 */
	public boolean hasLoginFlag(){
		return mLoginFlag != null && mLoginFlag.length() > 0;
	}
	
	public void setUserName(String userName){
		this.mUserName = userName;
		putCachedRuntimeData(TAG_USER_NAME, this.mUserName);
	}
	
	public String getUserName(){
		return mUserName;
	}
	
	public void setLoginFlag(String loginFlag) {
		this.mLoginFlag = loginFlag;
		putCachedRuntimeData(TAG_LOGIN_FLAG, this.mLoginFlag);
	}
	
	public String getLoginFlag(){
		return mLoginFlag;
	}
	
	public boolean hasGotMoCards(){
		return this.mMoCards != null;
	}
	
	public void setMoCards(MoCards moCards){
		this.mMoCards = moCards;
		putCachedRuntimeData(TAG_MO_CARDS, this.mMoCards);
	}
	
	public MoCards getMoCards(){
		return this.mMoCards;
	}
	
	public void setHasTriedEBankPay(boolean tried){
		this.mHasTriedEBankPay = tried;
		putCachedRuntimeData(TAG_HAS_TRIED_EBANK_PAY, this.mHasTriedEBankPay);
	}
	
	public boolean getHasTriedBankPay(){
		return mHasTriedEBankPay;
	}
    
    /**
     * Each setter also rewrites the stored copy, so the cleared values replace what onCreate would
     * otherwise reload.
     */
    public void clearData(){
    	setMoCards(null);
    	setSelectMoAccPayResult(null);
    	setLoginFlag(null);
    	setUserName(null);
    	setHasTriedEBankPay(false);
    }
    
	/**
	 * Returns null if the package manager cannot find this package.
	 */
	public android.content.pm.PackageInfo getPackageInfo() {
		PackageInfo packageInfo = null;
		try {
			PackageManager pm = getPackageManager();
			packageInfo = pm.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {}
		return packageInfo;
	}
	
	public String getVeryfy(){
    	return "12345678";
    }
    
    public String getSystemCode(){
    	return "1";
    }
    
    public String getSystemVersion() {
    	return String.valueOf(Build.VERSION.SDK_INT);
    }
    
    public void setMoAccDymCodeSendTick(){
    	mMoAccDymCodeSendTick = System.currentTimeMillis();
    }
    
    public long getMoAccDymCodeSendTick(){
    	return mMoAccDymCodeSendTick;
    }
    
    public CachedUserName getCachedUserName() {
    	return mCachedUserName;
    }
    
    /**
     * Runs checkUpdate off the main thread because it makes a blocking network request. Any
     * exception, including one raised while reading the response map, is only logged.
     */
    public void asyncCheckUpdate(){
    	new Thread(){
			public void run() {
				try {
					checkUpdate();
				} catch (Exception e){
					e.printStackTrace();
				}
			};
		}.start();
    }
    
    /**
     * Built with the no-argument Handler constructor when the Application is created, so it
     * handles messages on the main thread and receives results from the update thread. Only what
     * == 2 is acted on, re-broadcasting the Bundle as ACTION_UPDATE; the failure code 1 has no
     * effect.
     */
    private Handler updateHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case 2:
				Bundle bundle = msg.getData();
				Intent i = new Intent();  
				i.putExtra(DATA_UPDATE, bundle);  
				i.setAction(ACTION_UPDATE);
				sendBroadcast(i);
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	// Called from asyncCheckUpdate() on a background thread
    private void checkUpdate() throws SocketException {
    	// Fallback value sent if the installed version name cannot be read.
    	String programVersion = "1.0.0.3";
    	try {
    		programVersion = getPackageManager().getPackageInfo("com.taldatec.moboplus", 0).versionName; 
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	// The request reports the installed version name in the verNo attribute of a single
    	// version element.
    	String requestMsg = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
    			"<mobaopayApp appId=\"moplus\" os=\"2\">" +
    			"<versions><version type=\"1\" verNo=\"" + programVersion + "\"/></versions>" + 
    			"</mobaopayApp>";
    	Log.i("Update request", "Update request: " + requestMsg);
    	NetWorkConnector c = new NetWorkConnector();
    	String xml = c.getResponsMsg(Constants.URL_UPDATE, requestMsg);
    	if(xml != null){
    		Log.i("Update info", xml);
    	}
    	// what is 1 for an empty or rejected response and 2 when respCode is "00" and both appUrl
    	// and verDesc are present.
    	Message msg = new Message();
    	if(xml != null && xml.trim().length() > 0){
    		XMLParser parser = new XMLParser();
            HashMap<String, String> map = parser.analyzeXML(xml);
            Bundle bundle = new Bundle();
            if(map.get("respCode").equals("00") && map.get("appUrl") != null && map.get("verDesc") != null){
            	bundle.putString("programUrl", map.get("appUrl"));
            	// Turns literal backslash-n sequences in the server text into real line breaks.
            	String updateInfo = map.get("verDesc").replace("\\n", "\n");
        		bundle.putString("updateInfo", updateInfo);
        		boolean isForceUpdate = false;
        		// Only the exact value "1" marks the update as forced.
        		String forceFlag = map.get("forceFlag");
        		if(forceFlag.equals("1"))
        			isForceUpdate = true;
        		bundle.putBoolean("isForceUpdate", isForceUpdate);
    			msg.setData(bundle);
        		msg.what = 2;
            }else{
            	msg.what = 1;
            }
            updateHandler.sendMessage(msg);
    	}else{
    		msg.what = 1;
    		updateHandler.sendMessage(msg);
    	}
    }
    
    /**
     * Takes the last path segment of the URL and extracts the first four dot-separated digit
     * groups. For example, a file named app_2.1.0.5.apk gives [2, 1, 0, 5], and a name without
     * four such groups gives null.
     */
    private String[] getApkVersion(String url){
    	String[] ss = url.split("/");
    	String filename = ss[ss.length - 1];
    	String exp = "[^0-9]*([0-9]+)\\.([0-9]+)\\.([0-9]+)\\.([0-9]+)[^0-9]*";
    	Pattern p = Pattern.compile(exp);
    	Matcher m = p.matcher(filename);
    	if(m.find()){
    		ss = new String[m.groupCount()];
    		for(int i = 0; i < m.groupCount(); i ++)
    			ss[i] = m.group(i + 1);
    		return ss;
    	}else{
    		return null;
    	}
    }
    
    /**
     * Compares the new version against the installed version name split on dots; a failed lookup
     * falls back to a four-part zero version.
     */
    private boolean isForceUpdate(String[] newVersion){
    	String programVersion = "00.00.00.00";
    	try {
    		programVersion = getPackageManager().getPackageInfo("com.taldatec.moboplus", 0).versionName; 
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	String[] oldVersion = programVersion.split("\\.");
    	return isForceUpdate(newVersion, oldVersion);
    }

    private boolean isForceUpdate(String[] newVersion, String[] oldVersion){
    	if(newVersion == null || newVersion.length == 0)
    		return true;
    	if(oldVersion == null || oldVersion.length == 0)
    		return true;
    	if(newVersion.length != oldVersion.length)
    		return true;
    	 if(newVersion.length != 4 || oldVersion.length != 4)
    		 return true;
    	 int oldVer, newVer;
    	try{
    		for(int i = 0; i < 3; i ++){
    			oldVer = Integer.parseInt(oldVersion[i]);
    			newVer = Integer.parseInt(newVersion[i]);
    			if(oldVer < newVer)
    				return true;
    		}
    	}catch(Exception e){
    		return true;
    	}
    	return false;
    }

	/**
	 * Deletes the stored session entries but leaves the in-memory fields unchanged, then
	 * broadcasts ACTION_EXIT. Unlike onProgramCreated, this also drops the stored user name.
	 */
	public void onExitProgramManually(){
		removeCachedRuntimeData(TAG_LOGIN_FLAG);
		removeCachedRuntimeData(TAG_MO_CARDS);
		removeCachedRuntimeData(TAG_SELECT_MOACCPAY_RESULT);
		removeCachedRuntimeData(TAG_USER_NAME);
		removeCachedRuntimeData(TAG_HAS_TRIED_EBANK_PAY);
		Intent intent = new Intent();
		intent.setAction(ACTION_EXIT);
		sendBroadcast(intent);
	}
	
	/**
	 * Clears stored session state at program start but keeps the stored user name. Only
	 * mHasTriedEBankPay is also reset in memory, so other fields loaded in onCreate stay set until
	 * a setter changes them.
	 */
	public void onProgramCreated(){
		removeCachedRuntimeData(TAG_LOGIN_FLAG);
		removeCachedRuntimeData(TAG_MO_CARDS);
		removeCachedRuntimeData(TAG_SELECT_MOACCPAY_RESULT);
		removeCachedRuntimeData(TAG_HAS_TRIED_EBANK_PAY);
		mHasTriedEBankPay = false;
	}
}
