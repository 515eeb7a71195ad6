/*
 * A checked exception that carries a numeric error code alongside its message, and toString
 * returns only the message. createParseResponseErrorException builds the parse-failure case from
 * Constants and a string resource reached through the static application instance, so it needs
 * MoboPlusApplication.onCreate to have run.
 */
package com.taldatec.moboplus;

import com.taldatec.moboplus.util.Constants;

public class MoboPlusException extends Exception {
	private static final long serialVersionUID = 3028745403062695332L;
	private int mErrorCode;
	private String errorMessage;
	
	public MoboPlusException(int errorCode, String errorMessasge){
		super(errorMessasge);
		mErrorCode = errorCode;
		this.errorMessage = errorMessasge;
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	public String toString() {
		return errorMessage;
	}
	
	public final static MoboPlusException createParseResponseErrorException(){
		return new MoboPlusException(Constants.RESPONSE_CODE.parse_response_error, MoboPlusApplication.getApplication().getString(R.string.parse_response_error));
	}
}
