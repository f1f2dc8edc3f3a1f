/*
 * Holds the integer command codes that open every request sent over an IConnection, plus two
 * descriptive version strings. Common implements this interface, so GenericSys, Supervisor and
 * Subsystem use the codes by their bare names. Each request writes one of these codes first and
 * the remaining fields after it, so a code and its field layout must stay matched on both ends.
 */
package com.galtarel.foundation.api;

/**
 * Constants for the API.
 * 
 */
public interface Constants {
	final public static String API_VERSION = "0.5 beta internal with SSL support";

	/*
	 * int commands, used in the first int sent on a line.
	 * Increase the count for every new command and do not
	 * change the values!
	 */
	final public static int CMD_DEBUG_ENABLE_USER = 1;
	final public static int CMD_DEBUG_DISABLE_USER = 2;
	final public static int CMD_DEBUG_LIST_ENABLED_USERS = 3;
	final public static int CMD_GET_SUBSKEY_FOR_CONTEXT = 4;
	final public static int CMD_GET_DEFAULT_CONTEXT_FOR_USER = 5;
	final public static int CMD_GET_DEBUG_SUBSYSTEM = 6;
	/**
	 * Sent by Supervisor.getInstance with no arguments; on success the reply carries the address
	 * and then the port, which the GenericSys constructor reads.
	 */
	final public static int CMD_GET_SUPERVISOR = 7;
	final public static int CMD_SHUTDOWN_VM = 8;
	final public static int CMD_GET_SUBSYSTEM = 9;
	/**
	 * Sent by GenericSys.fetchStatics followed by the target's address and port.
	 */
	final public static int CMD_GET_STATIC_VM_INFO = 10;
	final public static int CMD_GET_PROPERTY = 11;
	final public static int CMD_SET_LDACACHE_VALUES = 12;
	final public static int CMD_GET_LDACACHE_VALUES = 13;
	final public static int CMD_LIST_CONFIGURATION_NAMES = 14;
	final public static int CMD_GET_CONFIGURATION = 15;
	final public static int CMD_GET_VIEWPATH = 16;
	final public static int CMD_LIST_SUBSYSTEMS = 17;
	final public static int CMD_LIST_ALL_USERS = 18;
	final public static int CMD_LIST_ALL_CONODIVIS = 19;
	final public static int CMD_GET_SCHEMA_LIST = 20;
	final public static int CMD_RELOAD_FAT = 21;
	final public static int CMD_PING = 22;
	final public static int CMD_RUN_PROGRAM = 23;
	final public static int CMD_GET_APPLET_URL = 24;
	
	final public static String version = "$Revision: 444 $ $HeadURL: svn://vcs.example/FndGrid/trunk/fndAPI/src/main/java/com/galtarel/foundation/api/Constants.java $";
}
