/*
 * Represents a remote VM reached by address and port, and answers questions about it over
 * short-lived connections. Each request gets a connection through getConnection, which resets the
 * last error. It then writes a command code, the address and the port, flushes and reads an int
 * return code. A nonzero code is followed by an error string that goes to setLastError, and the
 * connection is released in finally. Static VM facts are fetched once and cached. Property lookups
 * use that cache first and may add to it.
 */
package com.galtarel.foundation.api.entity;

import com.galtarel.foundation.api.Common;
import com.galtarel.foundation.api.Communication;
import com.galtarel.foundation.api.IConnection;
import com.galtarel.foundation.api.entity.types.PropertyValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class GenericSys extends Common {
	protected String address;
	protected int port;

	/**
	 * Set only after a complete successful reply, so a failed fetch leaves it false and the next
	 * getter tries again.
	 */
	private boolean static_fetched = false;
	/**
	 * Keyed by PropertyValue.getQualifiedName; getProperty looks up propType + ":" + propName, so
	 * the two forms must agree for cache hits.
	 */
	private HashMap<String, PropertyValue> static_properties = null;
	private int static_pid;
	private String static_vmName;
	private long static_startTime;

	public final static String version = "$Revision: 441 $ $HeadURL: svn://vcs.example/FndGrid/trunk/fndAPI/src/main/java/com/galtarel/foundation/api/entity/GenericSys.java $";
	public GenericSys(Communication com) {
		super(com);
	}

	/**
	 * Reads address then port from a reply the caller has already positioned; the field order must
	 * match the server's layout.
	 */
	public GenericSys(Communication com, IConnection con) throws IOException {
		super(com);
		address = con.readUTF();
		port = con.readInt();
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	/**
	 * If the fetch fails, this returns the default 0, and getProperties returns null; getLastError
	 * tells why.
	 */
	public int getPid() throws IOException {
		fetchStatics();
		return static_pid;
	}

	public String getVMName() throws IOException {
		fetchStatics();
		return static_vmName;
	}

	public long getStartTime() throws IOException {
		fetchStatics();
		return static_startTime;
	}

	public Map<String, PropertyValue> getProperties() throws IOException {
		fetchStatics();
		return static_properties;
	}

	public PropertyValue getProperty(String propType, String propName) throws IOException {
		if (!static_fetched) fetchStatics();
		// Still false means the fetch failed, so return null with the error recorded instead of
		// touching a null map.
		if (!static_fetched) return null;
		PropertyValue pVal = static_properties.get(propType + ":" + propName);
		if (pVal == null) {
			// A cache miss for JVM or ENV returns null without a server call; any other type is
			// requested individually.
			if (!propType.equals("JVM") && !propType.equals("ENV")) {
				IConnection con = getConnection();
				try {
					con.writeInt(CMD_GET_PROPERTY);
					con.writeUTF(address);
					con.writeInt(port);
					con.writeUTF(propType);
					con.writeUTF(propName);
					con.flush();
					int rc = con.readInt();
					if (rc != 0) {
						setLastError(rc, con.readUTF());
						return null;
					} else {
						pVal = PropertyValue.read(con);
						if (pVal != null) {
							// Cached under the server's qualified name, so a repeat call with the
							// same type and name is answered locally.
							static_properties.put(pVal.getQualifiedName(), pVal);
						}
						return pVal;
					}
				} finally {
					con.release();
				}
			} else {
				return pVal;
			}
		} else {
			return pVal;
		}
	}

	public boolean shutdown(int grace) throws IOException {
		IConnection con = getConnection();
		try {
			con.writeInt(CMD_SHUTDOWN_VM);
			con.writeUTF(address);
			con.writeInt(port);
			con.writeInt(grace);
			con.flush();
			int rc = con.readInt();
			if (rc == 0) {
				return true;
			} else {
				setLastError(rc, con.readUTF());
				return false;
			}
		} finally {
			con.release();
		}
	}

	/**
	 * The early return limits the static fetch to one successful round trip per object.
	 */
	private void fetchStatics() throws IOException {
		if (static_fetched) return;
		IConnection con = getConnection();
		try {
			con.writeInt(CMD_GET_STATIC_VM_INFO);
			con.writeUTF(address);
			con.writeInt(port);
			con.flush();
			int rc = con.readInt();
			if (rc != 0) {
				setLastError(rc, con.readUTF());
			} else {
				static_pid = con.readInt();
				static_vmName = con.readUTF();
				static_startTime = con.readLong();
				static_properties = new HashMap<String, PropertyValue>();
				// A count of 0 leaves an empty map but still marks the statics as fetched.
				int propCount = con.readInt();
				for (int i = 0; i < propCount; i++) {
					PropertyValue pVal = PropertyValue.read(con);
					if (pVal != null) {
						static_properties.put(pVal.getQualifiedName(), pVal);
					}
				}
				static_fetched = true;
			}
			
		} finally {
			con.release();
		}
	}
}
