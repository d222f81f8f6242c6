/*
 * Performs one blocking HTTP or HTTPS request and returns the response body as text. request opens
 * a connection chosen by URL scheme, applies fixed timeouts, and for POST writes a form-encoded
 * body built by buildQuery. It then reads either the success body or the error stream line by
 * line. The connection and reader are instance fields, so one instance should run one request at a
 * time; the finally block closes and clears them whichever way the method exits.
 */
package net.torlelix.fittingmodenative.network;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class HttpClient {

	private final String charset = "UTF-8";
	private final String httpScheme = "http";
	private final String httpsScheme = "https";
	
	/**
	 * Per-call state, set during request and reset to null before it returns or throws.
	 */
	private HttpURLConnection connection;
	private BufferedReader reader;
	
	/**
	 * Timeouts in milliseconds, shared by every instance.
	 */
	private static int connectTimeout = 10000;
	private static int readTimeout = 10000;

	/**
	 * HTTP Request
	 * @param url URL
	 * @param method 요청 방식 (GET or POST)
	 * @param requestValue 요청 변수
	 * @throws IOException 
	 */
	public String request(String url, String method, HashMap<String, String> requestValue)
		throws IOException
	{
		StringBuilder sb = new StringBuilder();
	
		URL conURL = new URL(url);
		
		// Both branches end up with an HttpURLConnection, so the rest of the method treats HTTP
		// and HTTPS alike.
		String scheme = conURL.getProtocol().toLowerCase();
		if (scheme.equals(httpsScheme))
		{
			HttpsURLConnection https = (HttpsURLConnection)conURL.openConnection();
			connection = https;
		}
		else
		{
			connection = (HttpURLConnection)conURL.openConnection();
		}
	
		try
		{
		connection.setRequestMethod(method);
		connection.setReadTimeout(readTimeout);
		connection.setConnectTimeout(connectTimeout);
		connection.setUseCaches(false);
		connection.setDoInput(true);
		
		// Only the exact string "POST" sends a body; any other method sends none and ignores
		// requestValue.
		if(method != null && method.equals("POST"))
		{
			connection.setDoOutput(true);
			
			OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            try {
            if(requestValue != null)
            {
                // buildQuery returns null here only when encoding fails, and that is turned into
                // IllegalArgumentException.
                String query = buildQuery(requestValue);
                if(query == null)
                {
                	throw new IllegalArgumentException("ERROR :: urlQuery is null.");
                }
                writer.write(query);
            }
            writer.flush();
            } finally {
            // The body stream is closed before connect and the response code are read, so the full
            // form is sent first.
            writer.close();
            os.close();
            }
		}
		
		connection.connect();
		
		InputStreamReader is = null;
		
		// 200 OK
		if(connection.getResponseCode() == HttpsURLConnection.HTTP_OK){
			is = new InputStreamReader(connection.getInputStream());
		}else{
			InputStream es = connection.getErrorStream();
			if(es != null){
				is = new InputStreamReader(es);
			}
		}
		
		if(is != null){
			reader = new BufferedReader(is);
		}
		
		while (reader != null)
		{
			String line = reader.readLine();
			if(line == null)
			{
				break;
			}
			// Each line is re-terminated with "\n", so "a\r\nb" comes back as "a\nb\n".
			sb.append(line + "\n");
		}
		
		if(reader != null){
			reader.close();
			reader = null;
		}
		
		if(is != null){
			is.close();
		}
		
		connection.disconnect();
		connection = null;
	
		return sb.toString();
		}
		finally
		{
			// Covers the exception path, where the normal cleanup above was skipped.
			if(reader != null){
				reader.close();
				reader = null;
			}
			if(connection != null){
				connection.disconnect();
				connection = null;
			}
		}
	}

	/**
	 * 쿼리문 만들기
	 */
	private String buildQuery(HashMap<String, String> params){
		
		// Joins URL-encoded key=value pairs with "&" in HashMap iteration order, so {"data": "a
		// b"} becomes "data=a+b"; a null map yields null.
		if(params != null)
		{
			StringBuilder result = new StringBuilder();
			Set<String> keys = params.keySet();
			Iterator<String> it = keys.iterator();
			
			while (it.hasNext())
			{
				String key = it.next();
				String value = params.get(key);
				
				if(result.length() > 0)
				{
					result.append("&");
				}
	
				try {
					result.append(URLEncoder.encode(key, charset));
					result.append("=");
					result.append(URLEncoder.encode(value, charset));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return null;
				}
	        }
	
			return result.toString();
		}
		
		return null;
	}
}
