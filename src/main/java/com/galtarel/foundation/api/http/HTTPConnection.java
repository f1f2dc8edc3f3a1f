package com.galtarel.foundation.api.http;

import com.galtarel.foundation.api.IConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A connection that sends one request as the body of an HTTP POST.
 * The request is buffered until flush, which posts it; the reply
 * is then read from the response body.
 * An https URL goes through HttpsURLConnection and the JDK's default trust store.
 * 
 */
public class HTTPConnection implements IConnection {
	private HttpURLConnection http;
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private DataOutputStream out = new DataOutputStream(buffer);
	private DataInputStream in = null;

	/**
	 * Package-private; HTTPCommunication creates one per request.
	 */
	HTTPConnection(URL url) throws IOException {
		http = (HttpURLConnection) url.openConnection();
	}

	public void writeInt(int v) throws IOException {
		out.writeInt(v);
	}

	public int readInt() throws IOException {
		return in.readInt();
	}

	public void writeLong(long v) throws IOException {
		out.writeLong(v);
	}

	public long readLong() throws IOException {
		return in.readLong();
	}

	public void writeUTF(String v) throws IOException {
		out.writeUTF(v);
	}

	public String readUTF() throws IOException {
		return in.readUTF();
	}

	public void writeChar(char v) throws IOException {
		out.writeChar(v);
	}

	public char readChar() throws IOException {
		return in.readChar();
	}

	public void writeBoolean(boolean v) throws IOException {
		out.writeBoolean(v);
	}

	public boolean readBoolean() throws IOException {
		return in.readBoolean();
	}

	/**
	 * Posts the buffered request and opens the response body for reading.
	 * @exception HTTPException on an HTTP status other than 200
	 */
	public void flush() throws IOException {
		out.flush();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "application/octet-stream");
		http.setFixedLengthStreamingMode(buffer.size());
		OutputStream body = http.getOutputStream();
		try {
			buffer.writeTo(body);
		} finally {
			body.close();
		}
		IOException cause = null;
		try {
			in = new DataInputStream(http.getInputStream());
		} catch (IOException e) {
			cause = e;
		}
		int responseCode = http.getResponseCode();
		if (responseCode != HttpURLConnection.HTTP_OK) {
			throw new HTTPException(cause, http.getResponseMessage(), responseCode);
		}
	}

	public void release() throws IOException {
		if (in != null) {
			in.close();
		}
	}

	public void close() {
		http.disconnect();
	}
}
