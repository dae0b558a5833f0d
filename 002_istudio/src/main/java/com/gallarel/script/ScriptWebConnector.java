/*
 * Opens one HttpURLConnection per call, sends an optional UTF-8 body, and reads whichever stream
 * the status selects. It always disconnects in finally, and turns an error status into an
 * exception that carries the response text.
 */
package com.gallarel.script;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Sends one HTTP request to a web service and returns the response body. */
public class ScriptWebConnector
{
	/**
	 * @param url     service address
	 * @param method  HTTP method (GET, POST ...)
	 * @param body    request body sent as UTF-8 JSON; null or empty sends none
	 * @param headers extra request headers; may be null
	 * @return the response body as UTF-8 text
	 * @throws Exception on a connection failure or an HTTP status of 400 or more
	 */
	public String SendRequest(String url, String method, String body, Map<String, String> headers) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			conn.setRequestMethod(method);
			// This is set before the caller's headers, so a Content-Type entry in headers replaces
			// this default.
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			if (headers != null)
			{
				for (Map.Entry<String, String> header : headers.entrySet())
					conn.setRequestProperty(header.getKey(), header.getValue());
			}
			// Output is enabled only for a non-empty body, so requests without one never open an
			// output stream.
			if (body != null && body.length() > 0)
			{
				conn.setDoOutput(true);
				try (OutputStream out = conn.getOutputStream())
				{
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = conn.getResponseCode();
			// From status 400 up the body comes from the error stream, which may be null; in that
			// case the text stays empty.
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			if (in != null)
			{
				try (InputStream is = in)
				{
					is.transferTo(buffer);
				}
			}
			String text = buffer.toString(StandardCharsets.UTF_8);
			// The body is read before this check, so the message can quote the server's answer.
			// For example, status 500 gives "HTTP 500 from" the URL, followed by the body.
			if (status >= 400) throw new Exception("ScriptWebConnector - HTTP " + status + " from " + url + ": " + text);
			return text;
		}
		finally
		{
			conn.disconnect();
		}
	}
}
