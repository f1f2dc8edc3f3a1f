/*
 * Client for a supervisor process, the entry point for listing users, configurations, contexts and
 * subsystems, and for running programs. getInstance works on a connection the caller supplies and
 * releases. Every other method takes its own connection from getConnection, writes a command code
 * and arguments, flushes and reads an int return code. A nonzero code is followed by an error
 * string that is stored with setLastError, and the method returns null or false. A zero code is
 * followed by the payload. The connection is released in finally. The overloads of
 * getDebugSubsystem and getFindSubsystem chain several of these round trips, resolving a user to a
 * context and a context to a SubsKey.
 */
package com.galtarel.foundation.api.entity;

import com.galtarel.foundation.api.Communication;
import com.galtarel.foundation.api.IConnection;
import com.galtarel.foundation.api.entity.types.MovexContext;
import com.galtarel.foundation.api.entity.types.SubsKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A class for maintaining a supervisor.
 * A supervisor is uniquely identified by the name of the
 * server and a port. 
 * 
 */
public class Supervisor extends GenericSys {
	/**
	 * Creates a new instance of Supervisor.
	 */
	private Supervisor(Communication com, IConnection con) throws IOException {
		// Address and port come from the CMD_GET_SUPERVISOR reply that getInstance has just
		// checked.
		super(com, con);
	}

	/**
	 * The error text is read to consume it but is not stored, since a static method has no
	 * instance to record it on; callers see only null.
	 */
	public static Supervisor getInstance(Communication com, IConnection con) throws IOException {
		con.writeInt(CMD_GET_SUPERVISOR);
		con.flush();
		int rc = con.readInt();
		if (rc != 0) {
			con.readUTF();
			return null;
		}
		return new Supervisor(com, con);
	}

	/**
	 * A TreeMap returns the names in sorted order; a repeated name keeps the last description
	 * read.
	 */
	public Map<String,String> listConfigurationNames() throws IOException {
		IConnection con = getConnection();
		try {
			con.writeInt(CMD_LIST_CONFIGURATION_NAMES);
			con.flush();
			int rc = con.readInt();
			if (rc != 0) {
				setLastError(rc, con.readUTF());
				return null;
			}
			TreeMap<String, String> map = new TreeMap<String, String>();
			int count = con.readInt();
			for (int i=0; i<count; i++) {
				String name = con.readUTF();
				String description = con.readUTF();
				map.put(name, description);
			}
			return map;
		} finally {
			con.release();
		}
	}

	/**
	 * A zero count yields an empty list, which differs from the null returned on a nonzero return
	 * code.
	 */
	public List<String> listAllUsers() throws IOException {
		IConnection con = getConnection();
		try {
			con.writeInt(CMD_LIST_ALL_USERS);
			con.flush();
			int rc = con.readInt();
			if (rc != 0) {
				setLastError(rc, con.readUTF());
				return null;
			}
			List<String> list = new ArrayList<String>();
			int count = con.readInt();
			for (int i=0; i<count; i++) {
				list.add(con.readUTF());
			}
			return list;
		} finally {
			con.release();
		}
	}

	/**
	 * Each entry arrives as an int cono followed by a string divi.
	 */
	public List<MovexContext> listAllConoDivis() throws IOException {
		IConnection con = getConnection();
		try {
			con.writeInt(CMD_LIST_ALL_CONODIVIS);
			con.flush();
			int rc = con.readInt();
			if (rc != 0) {
				setLastError(rc, con.readUTF());
				return null;
			}
			List<MovexContext> list = new ArrayList<MovexContext>();
			int count = con.readInt();
			for (int i=0; i<count; i++) {
				int cono = con.readInt();
				String divi = con.readUTF();
				list.add(new MovexContext(cono, divi));
			}
			return list;
		} finally {
			con.release();
		}
	}

	/**
	 * On success the reply is a single string; null means the request failed, and
	 * getLastReturnCode gives the code.
	 */
	public String getConfiguration(String configName) throws IOException {
		IConnection con = getConnection();
		try {
			con.writeInt(CMD_GET_CONFIGURATION);
			con.writeUTF(configName);
			con.flush();
			int rc = con.readInt();
			if (rc != 0) {
				setLastError(rc, con.readUTF());
				return null;
			}
			return con.readUTF();
		} finally {
			con.release();
		}
	}

	/**
	 * Same request shape as getConfiguration, with only the command code changed.
	 */
	public String getViewPath(String configName) throws IOException {
		IConnection con = getConnection();
		try {
			con.writeInt(CMD_GET_VIEWPATH);
			con.writeUTF(configName);
			con.flush();
			int rc = con.readInt();
			if (rc != 0) {
				setLastError(rc, con.readUTF());
				return null;
			}
			return con.readUTF();
		} finally {
			con.release();
		}
	}

	/**
	 * Same request shape as getConfiguration, using CMD_GET_SCHEMA_LIST.
	 */
	public String getSchemaList(String configName) throws IOException {
		IConnection con = getConnection();
		try {
			con.writeInt(CMD_GET_SCHEMA_LIST);
			con.writeUTF(configName);
			con.flush();
			int rc = con.readInt();
			if (rc != 0) {
				setLastError(rc, con.readUTF());
				return null;
			}
			return con.readUTF();
		} finally {
			con.release();
		}
	}
	/**
	 * Enables debug for a specified user.
	 * @return true if successful.
	 */
	public boolean enableDebugUser(String user) throws IOException {
		return enableUser(user, true);
	}

	/**
	 * Disables debug for a specified user.
	 * @return true if successful.
	 */
	public boolean disableDebugUser(String user) throws IOException {
		return enableUser(user, false);
	}

	/**
	 * Fetches the whole map on each call. A null result can mean a failed request or a missing
	 * field; getLastReturnCode is 0 only in the second case.
	 */
	public String getLDACacheValue(String user, MovexContext context, String ldaField) throws IOException {
		Map<String, String> map = getLDACacheValues(user, context);
		if (map != null)
			return map.get(ldaField);
		else return null;
	}
	
	public Map<String, String> getLDACacheValues(String user, MovexContext context) throws IOException {
		IConnection con = getConnection();
		try {
			con.writeInt(CMD_GET_LDACACHE_VALUES);
			con.writeUTF(user);
			// The context writes its own fields directly after the user name.
			context.writeTo(con);
			con.flush();
			int rc = con.readInt();
			if (rc != 0) {
				setLastError(rc, con.readUTF());
				return null;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			int count = con.readInt();
			for (int i=0; i<count; i++) {
				String name = con.readUTF();
				String value = con.readUTF();
				map.put(name, value);
			}
			return map;
		} finally {
			con.release();
		}
	}
	
	/**
	 * Wraps the pair in a one-entry map, so single and bulk updates use the same wire format.
	 */
	public boolean setLDACacheValue(String user, MovexContext context, String ldaField, String value) throws IOException {
		HashMap<String, String> map = new HashMap<String, String>(1);
		map.put(ldaField, value);
		return setLDACacheValues(user, context, map);
	}
	
	public boolean setLDACacheValues(String user, MovexContext context, Map<String, String> nameValues) throws IOException {
		IConnection con = getConnection();
		try {
			con.writeInt(CMD_SET_LDACACHE_VALUES);
			con.writeUTF(user);
			context.writeTo(con);
			// Sends the count and then the key and value of each pair. For example, {A=1, B=2}
			// goes out as 2, "A", "1", "B", "2", in the map's iteration order.
			con.writeInt(nameValues.size());
			Iterator<Map.Entry<String, String>> it = nameValues.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				con.writeUTF(entry.getKey());
				con.writeUTF(entry.getValue());
			}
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
	 * Enables or disables debug for a specified user.
	 * @return true if successful.
	 */
	public boolean enableUser(String user, boolean enable) throws IOException {
		IConnection con = getConnection();
		try {
			// The flag selects command 1 (enable) or 2 (disable); the rest of the request is the
			// same.
			con.writeInt(enable ? CMD_DEBUG_ENABLE_USER : CMD_DEBUG_DISABLE_USER);
			con.writeUTF(user);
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
	 * Lists all user that is enabled for debug.
	 * @return an iterator of string users.
	 */
	public Iterator<String> listDebugEnabledUsers() throws IOException {
		IConnection con = getConnection();
		try {
			con.writeInt(CMD_DEBUG_LIST_ENABLED_USERS);
			con.flush();
			int rc = con.readInt();
			if (rc != 0) {
				setLastError(rc, con.readUTF());
				return null;
			}
			int count = con.readInt();
			ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				list.add(con.readUTF());
			}
			// The iterator runs over a list built here, so it stays usable after the connection is
			// released.
			return list.iterator();
		} finally {
			con.release();
		}
	}

	/**
	 * Gets the appropriate SubsKey for a MovexContext.
	 */
	public SubsKey getSubsKeyForContext(MovexContext context) throws IOException {
		IConnection con = getConnection();
		try {
			con.writeInt(CMD_GET_SUBSKEY_FOR_CONTEXT);
			context.writeTo(con);
			con.flush();
			int rc = con.readInt();
			if (rc != 0) {
				setLastError(rc, con.readUTF());
				return null;
			}
			// On success the SubsKey is read straight from the reply.
			return new SubsKey(con);
		} finally {
			con.release();
		}
	}

	/**
	 * Retrieves the default MOVEX context for a user.
	 * @return the default MovexContext or null if not found.
	 */
	public MovexContext getDefaultContextForUser(String user) throws IOException {
		IConnection con = getConnection();
		try {
			con.writeInt(CMD_GET_DEFAULT_CONTEXT_FOR_USER);
			con.writeUTF(user);
			con.flush();
			int rc = con.readInt();
			if (rc != 0) {
				setLastError(rc, con.readUTF());
				return null;
			}
			// On success the MovexContext is read straight from the reply.
			return new MovexContext(con);
		} finally {
			con.release();
		}
	}

	/**
	 * Lists the subsystems matching the given flags and SubsKey.
	 */
	public Iterator<Subsystem> listSubsystems(int flags, SubsKey subsKey) throws IOException {
		IConnection con = getConnection();
		try {
			con.writeInt(CMD_LIST_SUBSYSTEMS);
			con.writeInt(flags);
			SubsKey.writeTo(subsKey, con);
			con.flush();
			int rc = con.readInt();
			if (rc != 0) {
				setLastError(rc, con.readUTF());
				return null;
			}
			int count = con.readInt();
			ArrayList<Subsystem> list = new ArrayList<Subsystem>();
			for (int i=0; i<count; i++) {
				// Each Subsystem reads its address, port, type, SubsKey and debug port in
				// sequence, so every one of the count entries must be read before release.
				list.add(new Subsystem(com, con));
			}
			return list.iterator();
		} finally {
			con.release();
		}
	}

	/**
	 * Returns the Subsystem where debug is enabled using the DEFAULT
	 * movex context for a user, or null if not found.
	 */
	public Subsystem getDebugSubsystem(String user) throws IOException {
		// This can take three round trips: default context, then SubsKey, then debug subsystem. A
		// null at any step ends with null, and the last error shows which request failed.
		MovexContext defaultContext = getDefaultContextForUser(user);
		if (defaultContext != null)
			return getDebugSubsystem(user, defaultContext);
		else
			return null;
	}

	/**
	 * Returns the Subsystem where debug is enabled using a certain movex context
	 * for a user, or null if not found.
	 */
	public Subsystem getDebugSubsystem(String user, MovexContext context) throws IOException {
		SubsKey key = getSubsKeyForContext(context);
		if (key == null)
			return null;
		return getDebugSubsystem(user, key);
	}

	/**
	 * Returns the Subsystem where debug is enabled using a certain SubsKey
	 * for a user, or null if not found.
	 */
	public Subsystem getDebugSubsystem(String user, SubsKey key) throws IOException {
		IConnection con = getConnection();
		try {
			con.writeInt(CMD_GET_DEBUG_SUBSYSTEM);
			con.writeUTF(user);
			key.writeTo(con);
			con.flush();
			int rc = con.readInt();
			if (rc != 0) {
				setLastError(rc, con.readUTF());
				return null;
			}
			return new Subsystem(com, con);
		} finally {
			con.release();
		}
	}

	/**
	 * The find variants pass false, so the server is not asked to create a missing subsystem.
	 */
	public Subsystem findSubsystem(int type, MovexContext context) throws IOException {
		return getFindSubsystem(type, false, context);
	}

	public Subsystem findSubsystem(int type, SubsKey subsKey) throws IOException {
		return getFindSubsystem(type, false, subsKey);
	}

	/**
	 * The get variants pass true, asking the server to create the subsystem if it does not exist.
	 */
	public Subsystem getSubsystem(int type, MovexContext context) throws IOException {
		return getFindSubsystem(type, true, context);
	}

	public Subsystem getSubsystem(int type, SubsKey subsKey) throws IOException {
		return getFindSubsystem(type, true, subsKey);
	}

	public Subsystem getFindSubsystem(int type, boolean createIfNotExisting, MovexContext context) throws IOException {
		// Resolves the context to a SubsKey in a separate round trip; if that fails, null is
		// returned before the subsystem request is made.
		SubsKey key = getSubsKeyForContext(context);
		if (key != null)
			return getFindSubsystem(type, createIfNotExisting, key);
		else
			return null;
	}

	public Subsystem getFindSubsystem(int type, boolean createIfNotExisting, SubsKey subsKey) throws IOException {
		IConnection con = getConnection();
		try {
			con.writeInt(CMD_GET_SUBSYSTEM);
			con.writeInt(type);
			// The create flag follows the type and comes before the key, matching the server's
			// field order.
			con.writeBoolean(createIfNotExisting);
			SubsKey.writeTo(subsKey, con);
			con.flush();
			int rc = con.readInt();
			if (rc != 0) {
				setLastError(rc, con.readUTF());
				return null;
			}
			return new Subsystem(com, con);
		} finally {
			con.release();
		}
	}

	/**
	 * Values the int returned by runProgram can be compared against.
	 */
	public static int RUNPROGRAM_RC_OK = 0;
	public static int RUNPROGRAM_RC_ERROR = 1;
	public static int RUNPROGRAM_RC_ERROR_USER_NOT_EXIST = 2;
	public static int RUNPROGRAM_RC_ERROR_SYSTEM_OVERLOADED = 3;
	public static int RUNPROGRAM_RC_ERROR_SYSTEM_MAINTENANCE = 4;
	
	
	/**
	 * Unlike the other requests, no error string is read; the single int in the reply is returned
	 * as is, to be matched against the RUNPROGRAM_RC values.
	 */
	public int runProgram(String pgm, int cono, String divi, String lanc, String usid, String bjno, String jna, String mrpLib, boolean blocking) throws IOException {
		IConnection con = getConnection();
		try {
			con.writeInt(CMD_RUN_PROGRAM);
			
			// Null arguments become "" through blankIfNull, so every string field is still sent
			// and the field order stays fixed.
			con.writeUTF(blankIfNull(pgm));
			// cono is the only int among the program fields and sits between pgm and divi.
			con.writeInt(cono);
			con.writeUTF(blankIfNull(divi));
			con.writeUTF(blankIfNull(lanc));
			con.writeUTF(blankIfNull(usid));
			con.writeUTF(blankIfNull(bjno));
			con.writeUTF(blankIfNull(jna));
			con.writeUTF(blankIfNull(mrpLib));
			// blocking is the last field written; the reply is read only after the flush.
			con.writeBoolean(blocking);
			
			con.flush();
			return con.readInt();
		} finally {
			con.release();
		}
	}

	/**
	 * For example, blankIfNull(null) gives "" and blankIfNull("X") gives "X".
	 */
	public static final String blankIfNull(String s) {
		return s == null ? "" : s;
	}
	
	public String getAppletUrl() throws IOException {
		IConnection con = getConnection();
		try {
			con.writeInt(CMD_GET_APPLET_URL);
			con.flush();
			int rc = con.readInt();
			// The string is read whatever the return code is; it holds the URL on success and the
			// error text otherwise.
			String str = con.readUTF();
			if (rc == 0) return str;
			else {
				setLastError(rc, str);
				return null;
			}
		} finally {
			con.release();
		}
	}
	
	public final static String version = "$Revision: 444 $ $HeadURL: svn://vcs.example/FndGrid/trunk/fndAPI/src/main/java/com/galtarel/foundation/api/entity/Supervisor.java $";
}
