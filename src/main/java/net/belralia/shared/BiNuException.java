/*
 * Carries an integer error code and its own message in place of Exception's, which getMessage()
 * returns; isStopError() treats a code as stopping when ErrorCodes places it in the general,
 * protocol, storage or comms group.
 */
package net.belralia.shared;

public class BiNuException extends Exception
{
	private int		code;
	private String	exceptionMessage;

// PUBLIC METHODS

	public BiNuException()
	{
		this(-1,null);
	}
	
	public BiNuException(int code)
	{
		this(code,null);
	}
	
	public BiNuException(Exception e)
	{
		String message;

		// Wrapping keeps code -1 and takes the wrapped message; a null message falls back to the
		// simple class name, so a bare IllegalStateException gives "IllegalStateException".
		code = -1;

		message = e.getMessage();

		if(message == null)
		{
			message = e.getClass().getName();
			message = message.substring(message.lastIndexOf('.') + 1);
		}

		exceptionMessage = message;
	}

	public BiNuException(int code,String message)
	{
		// The superclass message stays null, so the text lives only in exceptionMessage.
		super((String)null);

		this.code = code;
		exceptionMessage = message;
	}

	public int getCode()
	{
		return(code);
	}

	public String getMessage()
	{
		return(exceptionMessage);
	}
	
	public boolean isStopError()
	{
		boolean isError;

		isError = false;

		if(ErrorCodes.isGeneralError(code))
			isError = true;
		else if(ErrorCodes.isProtocolError(code))
			isError = true;
		else if(ErrorCodes.isStorageError(code))
			isError = true;
		else if(ErrorCodes.isCommsError(code))
			isError = true;

		return(isError);
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public void setMessage(String message)
	{
		exceptionMessage = message;
	}
}
