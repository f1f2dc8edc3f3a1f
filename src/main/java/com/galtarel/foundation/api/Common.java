package com.galtarel.foundation.api;

import java.io.IOException;

/**
 * Base class for checking error and connection.
 * Requires a Communication at initialization.
 * 
 */ 
public abstract class Common implements Constants {
	/**
	 * Holds the outcome of the most recent failed request only; a successful request leaves the
	 * values cleared by getConnection.
	 */
	private String lastError = null;
	private int lastReturnCode = 0;
	protected Communication com = null;
	public final static String version = "$Revision: 441 $ $HeadURL: svn://vcs.example/FndGrid/trunk/fndAPI/src/main/java/com/galtarel/foundation/api/Common.java $";
	/** Creates a new instance of Common */
	protected Common(Communication com) {
		this.com = com;
	}

	/** Gets last error message if any. */
	public String getLastError() {
		return lastError;
	}

	/**
	 * Gets last command return value.
	 * The error message is reset to null and the return value to 0
	 * when getConnection is called.
	 */
	public int getLastReturnCode() {
		return lastReturnCode;
	}


	/** Sets last error message and return value. */
	protected void setLastError(int returnCode, String error) {
		lastError = error;
		lastReturnCode = returnCode;
	}

	/**
	 * Wrapper for getting a connection from Communication.
	 * Resets error message and return value.
	 */
	protected IConnection getConnection() throws IOException {
		// Cleared before the connection is taken, so an IOException from getConnection also leaves
		// no stale error from an earlier request.
		lastError = null;
		lastReturnCode = 0;
		return com.getConnection();
	}
}
