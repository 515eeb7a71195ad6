/*
 * Stateless static helpers: regex checks for input, UTF-8 and GBK byte conversions, density-based
 * pixel conversions, day differences between "yyyy-MM-dd HH:mm" strings, masking of account names
 * for display, and Base64 round trips of serialized objects. getDateOffset(String, String) parses
 * both strings with getCalendar and then uses the millisecond overload. formatMoAccName picks
 * between the two masking helpers.
 */
package com.taldatec.moboplus.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
	/**
	 * The values match Android's DENSITY_LOW, DENSITY_MEDIUM, DENSITY_HIGH and DENSITY_XHIGH, so
	 * they can be compared with getDip's result.
	 */
	public static final int LOW_SCREEN   = 120;
	public static final int MIDDLE_SCREEN = 160;
	public static final int HIGH_SCREEN   = 240;
	public static final int EXEREAM_SCREEN   = 320;
	
	public static final int MILLI_SECOND_OF_A_DAY = 86400000;
	
	/**
	 * Needs exactly 11 digits with prefix 13x, 15x other than 154, or 18x; for example 13812345678
	 * matches and 15412345678 does not. A null argument throws.
	 */
	public static boolean isMobileNumber(String mobiles) {
		Pattern p = Pattern
				.compile("^((13[0-9])|(15[^4,\\D])|(18[0,0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);

		return m.matches();
	}
	
	public static boolean isEmail(String mail)
	{
		String email = mail.toLowerCase();
		if(email.endsWith(".con")
				|| email.endsWith(".cm")
				|| email.endsWith("@gmial.com")
				|| email.endsWith("@gamil.com")
				|| email.endsWith("@gmai.com")){
			return false;
		} else{
			Pattern pattern = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
			Matcher matcher = pattern.matcher(email);
			return matcher.matches();
		}
	}
	
	public static String getUTF8String(byte[] data) {
		return getUTF8String(data, 0, data.length);
	}

	public static String getUTF8String(byte[] data, int offset, int len) {
		String s = null;		
		try {			
			s = new String(data, offset, len,"utf-8");		
			}catch(UnsupportedEncodingException e){
				// UTF-8 must be supported on every Java platform, so this fallback is not expected
				// to run.
				s = new String(data, offset, len);
			}		
		return s;
	}

	public static byte[] getUTF8Bytes(String data) {
		byte[] bytes = null;
		try {
			bytes = data.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			bytes = data.getBytes();
		}
		return bytes;
	}
	
	public static boolean isUserNameValid(String name) {
		Pattern pattern = Pattern
				.compile("^(?!_)(?!.*?_$)[a-zA-Z0-9]{6,12}+$");
		Matcher matcher = pattern.matcher(name);
		return matcher.matches();
	}
	public static int px2dip(float px, Context context){
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest integer: px 3 at density 2.0 gives 1.5 + 0.5 = 2.
		return (int) (px / scale + 0.5f);
	}
	public static int getDip(Context context){
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager WM = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = WM.getDefaultDisplay(); 
		display.getMetrics(metrics);
		return metrics.densityDpi;
	}
	
	public static int dip2px(float dip, Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager WM = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = WM.getDefaultDisplay(); 
		display.getMetrics(metrics);
		float scale = metrics.density;
		// Reads density from the default display rather than from resources; 10 dip at density 1.5
		// gives 15.5, which truncates to 15.
		return (int) (dip * scale + 0.5f);
	}
	
	/**
	 * The result is positive when srcDate is later than dstDate.
	 */
	public static int getDateOffset(String srcDate, String dstDate) {
		Calendar srcCalendar = getCalendar(srcDate);
		Calendar dstCalendar = getCalendar(dstDate);
		long srcTick = srcCalendar.getTimeInMillis();
		long dstTick = dstCalendar.getTimeInMillis();
		return getDateOffset(srcTick, dstTick);
	}
	
	/**
	 * Expects "yyyy-MM-dd HH:mm", and any seconds field is ignored; a missing part throws
	 * ArrayIndexOutOfBoundsException and a non-numeric part throws NumberFormatException. Seconds
	 * and milliseconds keep the current time's values, because set() leaves them alone.
	 */
	public static Calendar getCalendar(String date){		
		String[] dateTime = date.split(" ");
		String[] dateFields = dateTime[0].split("-");
		String[] timeFields = dateTime[1].split(":");
		int y = Integer.valueOf(dateFields[0]);
		int m = Integer.valueOf(dateFields[1]);
		int d = Integer.valueOf(dateFields[2]);
		int h = Integer.valueOf(timeFields[0]);
		int mm = Integer.valueOf(timeFields[1]);
		Calendar calendar = Calendar.getInstance();
		calendar.set(y, m - 1, d, h, mm);
		return calendar;
	}
	public static int getDateOffset(long srcTick, long dstTick){
		// The division is done in float and then rounded: a gap of 36 hours is 1.5 days, which
		// rounds to 2.
		return Math.round((srcTick - dstTick) / (float)MILLI_SECOND_OF_A_DAY);
	}
		
	/**
	 * Returns 0 both for null and when GBK is unsupported; each Chinese character counts as 2
	 * bytes.
	 */
	public static int getLengthByGBK(String str){
		int length = 0;
		if (str != null) {
			try {
				byte buf[] = str.getBytes("GBK");
				length = buf.length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
		}		
		return length;
	}
	
	/**
	 * Appends the longest prefix of addStr that keeps the total GBK length within length. For
	 * example, str "ab", addStr "xyz" and length 4 give "abxy", because adding "z" would make 5.
	 * If nothing goes over, all of addStr is appended.
	 */
	public static String addStringByGBKLength(String str,String addStr,int length){
		int strLength = Util.getLengthByGBK(str);		
		String sub="";
		
		for(int i=0;i<=addStr.length();i++){			
			sub=addStr.substring(0, i);
			if(Util.getLengthByGBK(sub)+strLength>length){				
				sub=sub.substring(0, Math.max(sub.length()-1, 0));
				break;
			}
			
		}
		return str+sub;
	}
	
	public static String getTime(int time){ 
		  SimpleDateFormat sdf = new SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5 HH:mm:ss"); 
		  Date currentTime = new Date();
		  // time is in seconds; the 1000l literal keeps the multiplication in long, so large
		  // values do not overflow int. The default time zone applies.
		  long longTime = time * 1000l;
		  currentTime.setTime(longTime);
		  return sdf.format(currentTime);
	}
	
	public static String formatMoAccName(String moAccName){
		// Eleven digits means a phone-style name and any '@' means an email; anything else is
		// returned unchanged.
		if(moAccName.matches("[0-9]{11}")){
			moAccName = formatMobileMoAccName(moAccName);
		}
		else if(moAccName.indexOf("@") != -1){
			moAccName = formatEmailMoboAccName(moAccName);
		}
		return moAccName;
	}
	
	public static String formatMobileMoAccName(String mobile){
		// Keeps the first 3 and last 4 characters: 13812345678 becomes 138****5678.
		return mobile.substring(0, 3) + "****" + mobile.substring(7);
	}
	
	public static String formatEmailMoboAccName(String email){
		int atCharIndex = email.indexOf("@");
		if(atCharIndex == 2){
			email = email.substring(0, 1) + "*" + email.substring(2);
		}
		else if(atCharIndex == 3){
			email = email.substring(0, 1) + "**" + email.substring(3);
		}
		else if(atCharIndex == 4){
			email = email.substring(0, 3) + "*" + email.substring(4);
		}
		else if(atCharIndex == 5){
			email = email.substring(0, 3) + "**" + email.substring(5);
		}
		else if(atCharIndex == 6){
			email = email.substring(0, 3) + "***" + email.substring(6);
		}
		else if(atCharIndex >= 7){
			email = email.substring(0, 3) + "****" + email.substring(7);
		}
		return email;
	}
	
	 /**
	  * The result is Base64 text that deserializeObject turns back into an object.
	  */
	 public static String serializeObject(Serializable object) throws IOException
	 {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(object);

		byte[] serializeData = baos.toByteArray();

		oos.close();
		baos.close();

		return net.jalvaria.util.Base64.encode(serializeData);
	 }
	
	 /**
	  * Throws ClassNotFoundException when the serialized class is not available to this program.
	  */
	 public static Serializable deserializeObject(String serializeString) throws OptionalDataException, ClassNotFoundException, IOException
	 {
		byte[] serializeData = net.jalvaria.util.Base64.decode(serializeString);
		ByteArrayInputStream bais = new ByteArrayInputStream(serializeData);
		ObjectInputStream ois = new ObjectInputStream(bais);
		Serializable object = (Serializable) ois.readObject();

		ois.close();
		bais.close();

		return object;
	 }
}
