/*
 * IOException that carries an HTTP response code and message, keeping both for the getters.
 */
package com.galtarel.foundation.api.http;

import java.io.IOException;

public class HTTPException extends IOException {
	private static final long serialVersionUID = 1L;
	
	private int responseCode;
	private String responseMessage;
	public static final String version = "$Revision: 441 $ $HeadURL: svn://scm.example/FndGrid/trunk/fndAPI/src/main/java/com/galtarel/foundation/api/http/HTTPException.java $";
	
	
	/**
	 * Only code in this package can construct it; ("Not Found", 404) gives the message "Not Found
	 * (404)".
	 */
	HTTPException(Exception cause, String responseMessage, int responseCode) {
		super(responseMessage+" ("+responseCode+")");
		super.initCause(cause);
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}
	
	
	public int getResponseCode () {
		return responseCode;
	}
	
	
	public String getResponseMessage () {
		return responseMessage;
	}
	
}
