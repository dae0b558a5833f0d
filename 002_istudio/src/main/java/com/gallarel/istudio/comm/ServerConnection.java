/*
 * Sends an HTTP or HTTPS POST with a form-encoded UTF-8 content type and returns or streams the
 * response body. The one-argument connection delegates to the two-argument form with no body. The
 * four-argument form adds a 60-second connect timeout and can copy each response line to a
 * PrintWriter instead of collecting it.
 */
package com.gallarel.istudio.comm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * ServerConnection.java
 */
public class ServerConnection {

	/**
	 * http connect
	 * 
	 * @param serviceUrl
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 * @return String
	 */
	public String connection(String serviceUrl) throws UnsupportedEncodingException, IOException {
		return connection(serviceUrl, null);
	}

	/**
	 * http connect
	 * 
	 * @param serviceUrl
	 * @param sendData
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 * @return String
	 */
	public String connection(String serviceUrl, String sendData) throws UnsupportedEncodingException, IOException {
		StudioLogger loger = new StudioLogger();
		String retStr = "";
		URL url = new URL(serviceUrl);
		HttpURLConnection request = null;
		// The scheme check ignores case. In both branches the connection is held as an
		// HttpURLConnection, with the HTTPS one cast through HttpsURLConnection.
		boolean isHttps = serviceUrl.toLowerCase().startsWith("https");
		if (isHttps) {
			request = (HttpsURLConnection) url.openConnection();
		} else {
			request = (HttpURLConnection) url.openConnection();
		}
		// Send the request
		request.setDoOutput(true);
		request.setRequestMethod("POST");
		request.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

		OutputStreamWriter wr = null;
		BufferedReader rd = null;

		// Write the request body
		if (sendData != null && sendData.length() > 0) {
			wr = new OutputStreamWriter(request.getOutputStream(), "UTF-8");
			wr.write(sendData);
			wr.flush();
			try {
				wr.close();
			} catch (IOException ioe) {
			}
		}

		rd = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8"));

		String line;
		// readLine drops line breaks and they are not added back, so a response of "a\nb" returns
		// "ab".
		while ((line = rd.readLine()) != null) {
			retStr += line;
		}
		try {
			rd.close();
		} catch (IOException ioe) {
		}

		return retStr;
	}

	/**
	 * http connect
	 * 
	 * @param serviceUrl
	 * @param sendData
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 * @return String
	 */
	public String connection(PrintWriter writer, String serviceUrl, String sendData, boolean outFlag) throws UnsupportedEncodingException, IOException {
		String retStr = "";
		StudioLogger loger = new StudioLogger();
		URL url = new URL(serviceUrl);
		HttpURLConnection request = null;

		boolean isHttps = serviceUrl.toLowerCase().startsWith("https");
		if (isHttps) {
			request = (HttpsURLConnection) url.openConnection();
		} else {
			request = (HttpURLConnection) url.openConnection();
		}

		// Only the connect timeout is set; reading the response has no timeout here.
		int timeout = 60000; 
		long startTime = System.currentTimeMillis();
		loger.debug("Remote server SSL connected - (iOLAP) " + startTime);
		loger.debug("ConnectionTimeout = " + timeout);
		request.setConnectTimeout(timeout);
		request.setDoOutput(true);
		request.setRequestMethod("POST");
		request.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

		OutputStreamWriter wr = null;
		BufferedReader rd = null;

		// Write the request body
		if (sendData != null && sendData.length() > 0) {
			wr = new OutputStreamWriter(request.getOutputStream(), "UTF-8");
			wr.write(sendData);
			wr.flush();
			try {
				wr.close();
			} catch (IOException ioe) {
			}
		}

		rd = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8"));

		String line;
		while ((line = rd.readLine()) != null) {
			// With outFlag true, each line goes to writer and the method returns "". Otherwise
			// lines are joined with "\n", so "a\nb" returns "a\nb\n".
			if (outFlag) {
				writer.println(line);
			} else {
				retStr += line + "\n";
			}
		}
		try {
			rd.close();
		} catch (IOException ioe) {
		}
		// The response code is logged only after the body has been read. getInputStream throws
		// IOException for HTTP error statuses, so failed requests do not reach this log line.
		loger.debug("ServerConnection - [responseCode : " + request.getResponseCode() + "]");

		return retStr;
	}
}
