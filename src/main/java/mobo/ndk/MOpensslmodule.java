/*
 * Declares native methods backed by the mopensslmodule library, which is loaded once when the
 * class is first initialized. All of the methods are instance methods, so each call needs an
 * object; MoSecure creates one and calls Verify on it.
 */
package mobo.ndk;

public class MOpensslmodule
{
	static
	{
		try
		{
			System.loadLibrary("mopensslmodule");
		}
		catch (UnsatisfiedLinkError ule)
		{
			// A missing library is only reported here, so the class still loads, and each native
			// call then throws UnsatisfiedLinkError.
			System.err.println("WARNING: Could not load library mopensslmodule!");
		}
	}
	
	
	public native byte[] EncryptByte(byte[] strID, byte[] strEncryptData, int iFlag);
	
	public native byte[] DecryptByte(byte[] strID, byte[] strDecryptData, int iFlag);
	
	public native byte[] ExchangeDataByte(byte[] context);
	
	
	public native byte[] GenerateKeyboard(); 
	public native byte[] GenerateKeyboardWithSeed(int seed);
	public native void CleanKeyboard();
	public native byte[] GetEncryptionContent();
	public native byte[] GetEncryptionContent2();
	public native int GetLastError();
	
	/**
	 *  返回加密次数，和密码包 的个数
	 */
	public native int[] GetCryptMode();
	public native int Verify(String crypt_md, String key_ver, String crypt_mtd, String comm_domain,String keyboard_domain);
	public native void InputContent(byte[] context);
	public native int GetSeed();
	public native int InitEncryption();
	public native void SetInputContent(int iMode, byte[] strContext);
}
