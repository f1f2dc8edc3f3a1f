package com.galtarel.foundation.api.entity;

import com.galtarel.foundation.api.Communication;
import com.galtarel.foundation.api.IConnection;
import com.galtarel.foundation.api.entity.types.SubsKey;

import java.io.IOException;

/**
 * A subsystem type object.
 * 
 */
public class Subsystem extends GenericSys {
	/**
	 * Bit flags that can be combined. For example, TYPE_INTER | TYPE_DEBUG is 0x0041, which
	 * type2String renders as "ID".
	 */
	public static final int TYPE_INTER = 0x0001;
	public static final int TYPE_BATCH = 0x0002;
	public static final int TYPE_MIBATCH = 0x0004;
	public static final int TYPE_AUTOBATCH = 0x0008;
	public static final int TYPE_SQLDB = 0x0010;
	public static final int TYPE_RLADB = 0x0020;
	public static final int TYPE_DEBUG = 0x0040;
	public static final int TYPE_X = 0x0080;
	public static final int TYPE_Y = 0x0100;
	public static final int TYPE_Z = 0x0200;

	private SubsKey subsKey;
	private int type;
	private int debugPort;

	public final static String version = "$Revision: 441 $ $HeadURL: svn://vcs.example/FndGrid/trunk/fndAPI/src/main/java/com/galtarel/foundation/api/entity/Subsystem.java $";
	/**
	 * Package-private. After GenericSys reads address and port, this reads the type, the SubsKey
	 * and the debug port, in that order.
	 */
	Subsystem(Communication com, IConnection con) throws IOException {
		super(com, con);
		type = con.readInt();
		subsKey = new SubsKey(con);
		debugPort = con.readInt();
	}

	public int getDebugPort() {
		return debugPort;
	}

	public SubsKey getSubsKey() {
		return subsKey;
	}

	public int getType() {
		return type;
	}

	public String getTypeString() {
		return type2String(getType());
	}
	
	
	@Override
	public String toString() {
		return "Subsystem(" + getTypeString() + ":" + subsKey.getSysConf() + "@" + address + ":" + port+ ")";
	}

	/**
	 * Converts a type identifier to a string.
	 * The string is represented as a sequence of letters
	 * where each letter corresponds to the following:
	 * <ul>
	 * <li>I = Interactive
	 * <li>B = Batch
	 * <li>M = MI batch
	 * <li>A = Autobatch
	 * <li>S = SQL database
	 * <li>R = RLA database
	 * <li>D = Debugger
	 * <li>X = Type X
	 * <li>Y = Type Y
	 * <li>Z = Type Z
	 * </ul>
	 * @param type is the numeric type identifier.
	 */
	public static String type2String(int type) {
		// Letters go from the lowest bit up, so the output order is fixed. Bits above 0x0200 are
		// ignored, and 0 gives an empty string.
		StringBuffer buf = new StringBuffer();
		if ((TYPE_INTER & type) != 0) buf.append("I");
		if ((TYPE_BATCH & type) != 0) buf.append("B");
		if ((TYPE_MIBATCH & type) != 0) buf.append("M");
		if ((TYPE_AUTOBATCH & type) != 0) buf.append("A");
		if ((TYPE_SQLDB & type) != 0) buf.append("S");
		if ((TYPE_RLADB & type) != 0) buf.append("R");
		if ((TYPE_DEBUG & type) != 0) buf.append("D");
		if ((TYPE_X & type) != 0) buf.append("X");
		if ((TYPE_Y & type) != 0) buf.append("Y");
		if ((TYPE_Z & type) != 0) buf.append("Z");
		return buf.toString();
	}
}
