package net.torlelix.api;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

class HttpClient {

	/**
	 * Used only by buildQuery to URL-encode keys and values; the POST writer names its own UTF-8
	 * charset.
	 */
	private final String charset = "UTF-8";
	/**
	 * Set on each send call and cleared in its finally block, so two send calls on one instance
	 * must not overlap.
	 */
	private HttpURLConnection connection;
	private BufferedReader reader;

	/**
	 * Milliseconds, shared by every instance: 10000 gives a 10-second limit for connecting and for
	 * each read.
	 */
	private static int connectTimeout = 10000;
	private static int readTimeout = 10000;

	public String send(String urlStr, String method, HashMap<String, String> params) throws IOException {

		if(urlStr == null || method == null) {
			throw new IllegalArgumentException("ERROR :: param is null.");
		}

		URL url = new URL(urlStr);

		if(url.getProtocol().toLowerCase().equals("https")) {
			// Use the platform's default certificate and host name checks
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			this.connection = connection;
		} else {
			this.connection = (HttpURLConnection) url.openConnection();
		}

		this.connection.setRequestMethod(method);
		this.connection.setReadTimeout(readTimeout);
		this.connection.setConnectTimeout(connectTimeout);
		this.connection.setUseCaches(false);
		this.connection.setDoInput(true);

		// Only the exact string "POST" writes a body; for other methods params are ignored.
		if(method.equals("POST")) {
			this.connection.setDoOutput(true);

			OutputStream outputStream = this.connection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

			try {
				// With null params the POST goes out with an empty body.
				if(params != null) {
					String urlQuery = this.buildQuery(params);

					if(urlQuery != null) {
						writer.write(urlQuery);
					} else {
						// buildQuery returns null only when the charset is unsupported.
						throw new IllegalArgumentException("ERROR :: urlQuery is null.");
					}
				}

				writer.flush();
			} finally {
				writer.close();
				outputStream.close();
			}
		}

		this.connection.connect();

		StringBuilder responseStrBuilder = new StringBuilder();
		InputStreamReader streamReader = null;
		String inputStr;

		// Only 200 reads the normal stream; any other status, such as 404, returns its error body
		// as a plain string, so callers cannot tell it from success.
		switch(this.connection.getResponseCode()) {
			case HttpsURLConnection.HTTP_OK :
				// No charset is given here, so the platform default decodes the response.
				streamReader = new InputStreamReader(this.connection.getInputStream());
				break;
			default :
				// An error without a body has no error stream: no answer.
				if(this.connection.getErrorStream() == null) {
					this.connection.disconnect();
					return null;
				}
				streamReader = new InputStreamReader(this.connection.getErrorStream());
				break;
		}

		this.reader = new BufferedReader(streamReader);

		try {
			while(true) {
				if(this.reader == null) break;
				inputStr = this.reader.readLine();
				if(inputStr != null) {
					// readLine drops line endings, so a body "a\r\nb" comes back as "a\nb\n".
					responseStrBuilder.append(inputStr + "\n");
				} else {
					break;
				}
			}
		} finally {
			try {
				if(this.reader != null) {
					this.reader.close();
					this.reader = null;
				}

				if(streamReader != null) {
					streamReader.close();
				}
			} finally {
				// In an inner finally so the connection is released even when closing a reader
				// throws.
				this.connection.disconnect();
				this.connection = null;
			}
		}

		return responseStrBuilder.toString();
	}

	private String buildQuery(HashMap<String, String> params) {

		if(params == null) return null;

		StringBuilder sb = new StringBuilder();
		String value;

		// HashMap order is not fixed, so pair order may vary; {a="1 2"} gives "a=1+2".
		for(String key : params.keySet()) {
			value = params.get(key);

			if(sb.length() > 0) {
				sb.append("&");
			}

			try {
				sb.append(URLEncoder.encode(key, charset));
				sb.append("=");
				sb.append(URLEncoder.encode(value, charset));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		}

		return sb.toString();
	}

}
