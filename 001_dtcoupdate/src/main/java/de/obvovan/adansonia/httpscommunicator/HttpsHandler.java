package de.obvovan.adansonia.httpscommunicator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Talks to the update server at the URL given by the caller; https and http alike.
 */
public class HttpsHandler {

	/**
	 * Used unchanged in every request and in the error messages, so a bad URL shows up only when a
	 * request is made.
	 */
	private String url;

	public HttpsHandler(String url) {
		this.url = url;
	}

	/**
	 * Sends the JSON request and returns the text of the server's answer.
	 *
	 * @throws HttpsHandlerException if the server cannot be reached or answers with an error
	 */
	public String post(String json) throws HttpsHandlerException {
		// HttpURLConnection throws an IOException from getInputStream for an error status such as
		// 404 or 500, so an error answer ends here as well.
		try {
			HttpURLConnection connection = openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			// Must be set before getOutputStream, or that call throws.
			connection.setDoOutput(true);
			try (OutputStream os = connection.getOutputStream()) {
				os.write(json.getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream is = connection.getInputStream()) {
				return new String(is.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new HttpsHandlerException("Request to " + url + " failed", e);
		}
	}

	/**
	 * @return true if the server answers at all
	 * @throws HttpsHandlerException if the URL is not valid
	 */
	public boolean isConnected() throws HttpsHandlerException {
		// Outside the try, so a malformed URL throws instead of counting as no answer.
		HttpURLConnection connection = openConnection();
		try {
			connection.setRequestMethod("HEAD");
			// Any status, errors included, counts as an answer; only an IOException means the
			// server could not be reached.
			connection.getResponseCode();
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			connection.disconnect();
		}
	}

	private HttpURLConnection openConnection() throws HttpsHandlerException {
		try {
			return (HttpURLConnection) new URL(url).openConnection();
		} catch (IOException e) {
			throw new HttpsHandlerException("Cannot open " + url, e);
		}
	}
}
