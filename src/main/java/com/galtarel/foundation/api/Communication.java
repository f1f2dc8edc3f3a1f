package com.galtarel.foundation.api;

import com.galtarel.foundation.api.entity.Supervisor;

import java.io.IOException;

/**
 * Base class for retrieving Supervisor class, wrapper for
 * retrieving a connection from the implementing class.
 * 
 */
abstract public class Communication {
	public final static String version = "$Revision: 441 $ $HeadURL: svn://vcs.example/FndGrid/trunk/fndAPI/src/main/java/com/galtarel/foundation/api/Communication.java $";
	
	public Communication() {
	}

	/**
	 *   Gets instance of Supervisor from this Communication.
	 */
	public Supervisor getSupervisor() throws IOException {
		// Supervisor.getInstance returns null on a non-zero return code. The connection is
		// released either way, so the Supervisor must not keep using this connection.
		IConnection con = getConnection();
		try {
			return Supervisor.getInstance(this, con);
		} finally {
			release(con);
		}
	}

	/**
	 *   Connection handler, any connection can be released using
	 *   this method.
	 */
	abstract protected void release(IConnection con) throws IOException;
	
	/**
	 *   Gets a connection suitable for communication with this
	 *   communication's server.
	 */
	abstract protected IConnection getConnection() throws IOException;
	
}
