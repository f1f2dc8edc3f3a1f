package com.galtarel.foundation.api;

import java.io.IOException;

/**
 * Interface that Connection must fullfill.
 * Connection must implement read/write utf, long and
 * int methods, but that is basically all.
 * 
 */
public interface IConnection {
	public final static String version = "$Revision: 441 $ $HeadURL: svn://vcs.example/FndGrid/trunk/fndAPI/src/main/java/com/galtarel/foundation/api/IConnection.java $";
	void writeInt(int v) throws IOException;
	int readInt() throws IOException;
	void writeLong(long v) throws IOException;
	long readLong() throws IOException;
	void writeUTF(String v) throws IOException;
	String readUTF() throws IOException;
	void writeChar(char v) throws IOException;
	char readChar() throws IOException;
	void writeBoolean(boolean v) throws IOException;
	boolean readBoolean() throws IOException;
	/**
	 * Callers write the whole request and flush before the first read. Every reply starts with an
	 * int return code.
	 */
	void flush() throws IOException;
	/**
	 * Callers return the connection with release in a finally block after each request.
	 */
	void release() throws IOException;
	void close();
}
