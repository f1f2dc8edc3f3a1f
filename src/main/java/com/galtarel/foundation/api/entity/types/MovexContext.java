package com.galtarel.foundation.api.entity.types;

import com.galtarel.foundation.api.IConnection;

import java.io.IOException;

/**
 * Class to wrap a Movex context.
 * 
 */
public class MovexContext {
	private int cono;
	private String divi;
	public static final String version = "$Revision: 441 $ $HeadURL: svn://scm.example/FndGrid/trunk/fndAPI/src/main/java/com/galtarel/foundation/api/entity/types/MovexContext.java $";
	
	/**
	 * Reads the context from a connection.
	 *
	 */
	public MovexContext (IConnection con) throws IOException {
		// Fields are read in the order writeTo writes them, company number then division; both
		// sides must change together.
		this.cono = con.readInt();
		this.divi = con.readUTF();
	}

	
	public MovexContext (int cono, String divi) {
		this.cono = cono;
		this.divi = divi;
	}
	
	
	/**
	 * Returns the Company number.
	 * 
	 * @return int
	 */
	public int getCono () {
		return cono;
	}

	
	
	/**
	 * Returns the Division.
	 * 
	 * @return String 
	 */
	public String getDivi () {
		return divi;
	}

	/**
	 * Write this movex context to a connection.
	 * 
	 * @param con connection
	 * 
	 * @exception IOException thrown on transport error
	 */
	public void writeTo(IConnection con) throws IOException {
		// Same order as the reading constructor: int first, then UTF.
		con.writeInt(cono);
		con.writeUTF(divi);
	}

	public String toString() {
		return "MovexContext(cono="+cono+",divi='"+divi+"')";
	}
}
