/*
 * Lists integer error codes, one per named failure, running from -100 up to -72 with no gaps. The
 * fields are final instance fields rather than static ones, so reading a code needs an ErrorCode
 * object.
 */
package mobo.ndk;

public class ErrorCode
{
	/**
	 * The first five codes are named for file path, URL parsing, socket startup, host lookup and
	 * socket creation.
	 */
	public final int EFilePathError = -100;											
	public final int EParseUrlError = -99;											
	public final int EWsaStartupError = -98;										
	public final int EGetHostNameError = -97;										
	public final int ECreateSocketError = -96;										
	/**
	 * Codes -95 to -87 are named for the client-certificate download, from connecting through
	 * receiving to opening the file.
	 */
	public final int EGetClientCertConnectTimeout = -95;							
	public final int EGetClientCertConnectError = -94;								
	public final int EGetClientCertSendError = -93;									
	public final int EGetClientCertGetHttpResponseHeaderError = -92;				
	public final int EGetClientCertRecvSelectError = -91;							
	public final int EGetClientCertRecvTimeout = -90;								
	public final int EGetClientCertRecvHttpResponseHeaderCodeError = -89;			
	public final int EGetClientCertOpenFileError = -88;								
	public final int EGetClientCertFailed = -87;									
	/**
	 * Codes -86 to -74 are named for SSL setup, the handshake, server-certificate checks, and
	 * sending and receiving.
	 */
	public final int ESslCreateCtxError = -86;										
	public final int ESslReadClientCertError = -85;									
	public final int ESslReadClientKeyError = -84;									
	public final int ESslReadCaCertError = -83;										
	public final int EDoRsaEncryptKeyError = -82;									
	public final int ESslCreateSslError = -81;										
	public final int ESslConnectError = -80;										
	public final int ESslGetServerCertError = -79;									
	public final int ESslGetServerCertSubjectError = -78;							
	public final int ESslGetServerCertIssuerNameError = -77;						
	public final int ESslSendError = -76;											
	public final int ESslHttpResponseHeaderCodeError = -75;							
	public final int ESslRecvError = -74;											
	public final int EGetPwdEncrptionNotEnoughMemory = -73;							
	public final int ENotAccessDenied = -72;										
}
