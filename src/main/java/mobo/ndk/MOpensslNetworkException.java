/*
 * A checked IOException subtype for network failures, with an optional detail message and nothing
 * else added.
 */
package mobo.ndk;

import java.io.IOException;

public class MOpensslNetworkException extends IOException
{
	private static final long serialVersionUID = -5105585747570918839L;
	
	public MOpensslNetworkException(){}
	
	public MOpensslNetworkException(String detailMessage)
	{
		super(detailMessage);
	}

}
