package com.galtarel.foundation.api.entity.types;

import com.galtarel.foundation.api.IConnection;

import java.io.IOException;

/**
 * Class to identify a Subscription.
 * 
 */
public class SubsKey {
	private String sysconf;		// system configuration
	public static final String version = "$Revision: 441 $ $HeadURL: svn://scm.example/FndGrid/trunk/fndAPI/src/main/java/com/galtarel/foundation/api/entity/types/SubsKey.java $";
	
	
	/**
	 * Reads the key from a connection.
	 * @exception IOException thrown on transport error
	 */
	public SubsKey(IConnection con) throws IOException {
		// Reads the single UTF that writeTo writes.
		this.sysconf = con.readUTF();
	}

	
	public SubsKey(String sysConf) {
		this.sysconf = sysConf;
	}
	
	
	/**
	 * Returns the system configuration name
	 * 
	 * @return String
	 */
	public String getSysConf () {
		return sysconf;
	}

	/**
	 * Write this subskey to a connection.
	 * 
	 * @param con connection
	 * 
	 * @exception IOException thrown on transport error
	 */
	public void writeTo(IConnection con) throws IOException {
		con.writeUTF(sysconf);
	}

	/**
	 * Write this subskey to a connection.
	 * 
	 * @param key subskey
	 * @param con connection
	 * 
	 * @exception IOException thrown on transport error
	 */
	public static void writeTo(SubsKey key, IConnection con) throws IOException {
		// A null key goes out as the string "<null>", which the reading constructor turns into a
		// key with sysconf "<null>", not into null.
		if (key==null){
			con.writeUTF("<null>");
		} else {
			key.writeTo(con);
		}
	}
	
	public String toString() {
		return "SubsKey(sysconf='"+sysconf+"')";
	}
}
