/*
 * Holds the fixed tables of supported banks and card types, whose built-in display names
 * initialize(Context) overwrites from two JSON string resources. initialize parses each resource
 * with jsonArray2Map into a code-to-name map and passes it to the matching enum's static setter.
 * Enum constants are process-wide singletons, so the new names are seen everywhere once initialize
 * has run. getImage picks a bank icon by matching the upper-cased code's suffix against the enum
 * constant names. The JSON helpers turn an array of objects into a map or a Bank list and return
 * whatever was built before any parse error.
 */
package com.taldatec.moboplus.types;

import android.content.Context;

import com.taldatec.moboplus.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Types {

	/**
	 * Constant names double as bank codes; mBankName starts as the built-in name and is mutable
	 * state shared across the process.
	 */
	public enum ValidBankDefine{
		ICBC ("工商银行"), //中国工商银行,
		CMB  ("招商银行"), //招商银行,
		CCB  ("建设银行"), //中国建设银行,
		COMM ("交通银行"),  //交通银行,
		ABC  ("农业银行"), //中国农业银行,
		BOC  ("中国银行"), //中国银行,
		CIB  ("兴业银行"), //兴业银行,
		SPDB ("浦发银行"), //浦发银行,
		CMBC ("民生银行"), //中国民生银行,
		CNCB ("中信银行"), //中信银行,
		CEB  ("光大银行"), //光大银行,
		HXB  ("华夏银行"), //华夏银行,
		PSBC ("邮政储蓄银行"), //邮政储蓄银行,
		PAB  ("平安银行"), //平安银行,
		GDB  ("广发银行"); //广发银行,
		private String mBankName;
		
		private ValidBankDefine(String bankName){
			this.setBankName(bankName);
		}
		
		public String getBankName(){
			return mBankName;
		}
		
		private void setBankName(String bankName){
			this.mBankName = bankName;
		}

		/**
		 * Renames only constants whose enum name is a key in the map; extra keys are ignored and
		 * constants without an entry keep their current name.
		 */
		public static void setBankName(Map<String, String> bankNameMap) {
			for(ValidBankDefine bankDef : ValidBankDefine.values()){
				if(bankNameMap.containsKey(bankDef.name())){
					bankDef.setBankName(bankNameMap.get(bankDef.name()));
				}
			}
		}
	}
	
	/**
	 * First suffix match wins on the upper-cased code, e.g. "cmbc" becomes "CMBC", fails ICBC
	 * through CIB and SPDB, then matches CMBC and gives bank_icon_09; an unmatched code falls back
	 * to bank_icon_01, and null throws NullPointerException.
	 */
	public static int getImage(String mBankCode) {
		int mImageId = R.drawable.bank_icon_01;
		mBankCode = mBankCode.toUpperCase();
		if (mBankCode.endsWith(ValidBankDefine.ICBC.name())) {
			mImageId = R.drawable.bank_icon_01; //中国工商银行
		} else if (mBankCode.endsWith(ValidBankDefine.CMB.name())) {
			mImageId = R.drawable.bank_icon_02; //招商银行
		} else if (mBankCode.endsWith(ValidBankDefine.CCB.name())) {
			mImageId = R.drawable.bank_icon_03; //中国建设银行
		} else if (mBankCode.endsWith(ValidBankDefine.COMM.name())) {
			mImageId = R.drawable.bank_icon_04; //交通银行
		} else if (mBankCode.endsWith(ValidBankDefine.ABC.name())) {
			mImageId = R.drawable.bank_icon_05; //中国农业银行
		} else if (mBankCode.endsWith(ValidBankDefine.BOC.name())) {
			mImageId = R.drawable.bank_icon_06; //中国银行
		} else if (mBankCode.endsWith(ValidBankDefine.CIB.name())) {
			mImageId = R.drawable.bank_icon_07; //兴业银行
		} else if (mBankCode.endsWith(ValidBankDefine.SPDB.name())) {
			mImageId = R.drawable.bank_icon_08; //浦发银行
		} else if (mBankCode.endsWith(ValidBankDefine.CMBC.name())) {
			mImageId = R.drawable.bank_icon_09; //中国民生银行
		} else if (mBankCode.endsWith(ValidBankDefine.CNCB.name())) {
			mImageId = R.drawable.bank_icon_10; //中信银行
		} else if (mBankCode.endsWith(ValidBankDefine.CEB.name())) {
			mImageId = R.drawable.bank_icon_11; //光大银行
		} else if (mBankCode.endsWith(ValidBankDefine.HXB.name())) {
			mImageId = R.drawable.bank_icon_12; //华夏银行
		} else if (mBankCode.endsWith(ValidBankDefine.PSBC.name())) {
			mImageId = R.drawable.bank_icon_13; //邮政储蓄银行
		} else if (mBankCode.endsWith(ValidBankDefine.PAB.name())) {
			mImageId = R.drawable.bank_icon_14; //平安银行
		} else if (mBankCode.endsWith(ValidBankDefine.GDB.name())) {
			mImageId = R.drawable.bank_icon_15; //广发银行
		}
		return mImageId;
	}
	
	/**
	 * Toasts aside, call this before showing bank or card-type names; if a resource is not valid
	 * JSON the map is empty or partial and built-in names stay for missing entries.
	 */
	public static void initialize(Context context){
		Map<String, String> bankCodeNameMap;
		String jsonArrayString;
		//银行代码及名称对应关系
		jsonArrayString = context.getString(R.string.bank_code_name_map);
		// Keys are compared with enum constant names, so an entry with code "ICBC" renames
		// ValidBankDefine.ICBC.
		bankCodeNameMap = jsonArray2Map(jsonArrayString, "code", "name");
		Types.ValidBankDefine.setBankName(bankCodeNameMap);
		
		Map<String, String> cardTypeCodeNameMap;
		//卡类型代码及名称对应关系
		jsonArrayString = context.getString(R.string.card_type_code_name_map);
		// Card types are matched by type code, not constant name, so an entry with code "2"
		// renames CreditCard.
		cardTypeCodeNameMap = jsonArray2Map(jsonArrayString, "code", "name");
		Types.ValidCardTypeDefine.setTypeName(cardTypeCodeNameMap);
	}
	
	/**
	 * Expects an array of objects that each carry both fields; a duplicate key keeps the last
	 * value. A parse error or missing field stops the loop, logs the trace and returns the entries
	 * added so far, never null.
	 */
	public static Map<String, String> jsonArray2Map(String jsonArray, String keyName, String valueName){
		Map<String, String> map = new HashMap<String, String>();
		try {
			JSONArray jsonArr = new JSONArray(jsonArray);
			for(int i = 0; i < jsonArr.length(); i++){
				JSONObject jsonobj = jsonArr.getJSONObject(i);
				String key = jsonobj.getString(keyName);
                String value = jsonobj.getString(valueName);
                map.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}
	
	/**
	 * Same parsing as jsonArray2Map but keeps array order and duplicates, one Bank per object; on
	 * error returns the Banks built before the failing element.
	 */
	public static ArrayList<Bank> jsonArray2BankList(String jsonArray, String keyName, String valueName){
		ArrayList<Bank> banks = new ArrayList<Bank>();
		try {
			JSONArray jsonArr = new JSONArray(jsonArray);
			for(int i = 0; i < jsonArr.length(); i++){
				JSONObject jsonobj = jsonArr.getJSONObject(i);
				String key = jsonobj.getString(keyName);
                String value = jsonobj.getString(valueName);
                Bank bank = new Bank();
                bank.code = key;
                bank.name = value;
                banks.add(bank);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return banks;
	}
	
	/**
	 * Card-type constants with codes "1" and "2"; both name and code are changeable through public
	 * setters and shared process-wide.
	 */
	public enum ValidCardTypeDefine{
		DebitCard ("借记卡", "1"), //借记卡
		CreditCard("信用卡", "2"); //信用卡
		private String mName;
		private String mCode;
		
		private ValidCardTypeDefine(String typeName, String typeCode){
			this.setTypeName(typeName);
			this.setTypeCode(typeCode);
		}
		
		public String getTypeName(){
			return mName;
		}
		
		public String getTypeCode(){
			return mCode;
		}
		
		public void setTypeName(String typeName){
			this.mName = typeName;
		}
		
		public void setTypeCode(String typeCode){
			this.mCode = typeCode;
		}

		/**
		 * Renames constants whose current type code is a map key; constants without an entry keep
		 * their name.
		 */
		public static void setTypeName(Map<String, String> typeNameMap) {
			for(ValidCardTypeDefine typeDef : ValidCardTypeDefine.values()){
				if(typeNameMap.containsKey(typeDef.getTypeCode())){
					typeDef.setTypeName(typeNameMap.get(typeDef.getTypeCode()));
				}
			}
		}
	}
}
