package com.galtarel.foundation.api.http;

import com.galtarel.foundation.api.Communication;
import com.galtarel.foundation.api.IConnection;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Communication with a supervisor over HTTP or HTTPS.
 * Each request is posted to the supervisor's URL on a new HTTPConnection.
 * 
 */
public class HTTPCommunication extends Communication {
	private URL url;

	public HTTPCommunication(String url) throws MalformedURLException {
		this.url = new URL(url);
	}

	protected IConnection getConnection() throws IOException {
		return new HTTPConnection(url);
	}

	protected void release(IConnection con) throws IOException {
		con.release();
	}
}
