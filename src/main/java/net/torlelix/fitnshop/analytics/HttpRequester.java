/*
 * Performs one blocking HTTP or HTTPS request and returns the response body as text, and lets
 * cancel close that request from another thread. request opens the connection, writes a
 * form-encoded body for POST through buildQuery, then reads either the success stream or the error
 * stream line by line. The connection and reader live in fields so that cancel, through
 * closeConnection, can close the same objects request is reading. request resets both fields to
 * null when it finishes, after which cancel does nothing.
 */
package net.torlelix.fitnshop.analytics;

import android.os.Looper;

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

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/**
 * HTTP 요청을 처리하는 클래스
 */
public class HttpRequester
{
    private HttpURLConnection connection;

    private BufferedReader reader;
    private final String charset = "UTF-8";

    private final String httpScheme = "http";
    private final String httpsScheme = "https";

    /**
     * Both timeouts are in milliseconds, so connecting and reading each give up after 10 seconds;
     * being static, the values are shared by every instance.
     */
    private static int connectTimeout = 10000;
    private static int readTimeout = 10000;

    private final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * 표준 request <br>
     * url : 요청할 주소 <br>
     * method : 방식 <br>
     * map : method가 POST일경우, 전달할 변수들 <br>
     * return : 응답 본문 (응답 코드가 200이 아니면 오류 스트림의 내용) <br>
     */
    public String request(String urlString, String method, HashMap<String, String> map) throws IOException
    {
        URL url = new URL(urlString);

        // If it is SSL communication.
        if (url.getProtocol().toLowerCase().equals(httpsScheme) == true) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
            httpsConnection.setHostnameVerifier(hostnameVerifier);
            connection = httpsConnection;
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }
        connection.setRequestMethod(method);
        connection.setReadTimeout(readTimeout);
        connection.setConnectTimeout(connectTimeout);

        connection.setUseCaches(false);
        connection.setDoInput(true);

        StringBuilder resultBuilder = new StringBuilder();

        // The method string is compared case-sensitively, so only exactly "POST" sends a body, and
        // with a null map that body is empty.
        if(method != null && method.equals("POST"))
        {
            connection.setDoOutput(true);
            OutputStream output = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, charset));

            if (map != null)
            {
                String query = buildQuery(map);
                if (query != null)
                {
                    writer.write(query);
                }
                else
                {
                    // buildQuery returns null only when encoding fails, and that failure surfaces
                    // here as an unchecked exception rather than an IOException.
                    throw new IllegalArgumentException("ERROR :: urlQuery is null.");
                }
            }

            writer.flush();
            writer.close();
            output.close();
        }

        connection.connect();

        InputStreamReader receiver = null;
        // For any status other than 200 the error stream is read instead, so an error page body is
        // returned exactly like a normal result and the caller cannot tell the two apart from the
        // string. If neither stream exists, the loop never runs and the result is empty.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
        {
            // No charset is passed, so the body is decoded with the platform default, while the
            // request body is written as UTF-8.
            receiver = new InputStreamReader(connection.getInputStream() );
        }
        else if (connection.getErrorStream() != null)
        {
            receiver = new InputStreamReader(connection.getErrorStream() );
        }

        reader = (receiver != null) ? new BufferedReader(receiver) : null;
        String line;

        try
        {
            // 스트림종결 or 취소로 reader가 닫히기 전까지 읽는다
            while ((reader != null) && ((line = reader.readLine()) != null)) {
                // readLine strips line terminators, and each line then gets a "\n", so a body of
                // "a\r\nb" comes back as "a\nb\n".
                resultBuilder.append(line + "\n");
            }
        }
        finally
        {
            // Runs even when reading throws, releasing the reader, the stream and the connection,
            // and nulls the fields so that a later cancel finds nothing to close.
            if(reader != null)
            {
                reader.close();
                reader = null;
            }
            if (receiver != null)
            {
                receiver.close();
            }
            if (connection != null)
            {
                connection.disconnect();
                connection = null;
            }
        }

        return resultBuilder.toString();
    }

    /**
     * 작업을 강제 취소한다.
     */
    public void cancel()
    {
        if (connection != null)
        {
            // 메인 쓰레드이면...
            if (Looper.getMainLooper().getThread().equals(Thread.currentThread()))
            {
                // 백그라운드에서 시행
                new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        closeConnection();
                    }
                }).start();
            }
            else
            {
                closeConnection();
            }
        }
    }

    /**
     * 작업되던 connection을 강제로 닫는다.
     */
    private void closeConnection()
    {
        // Unlike the finally block in request, this leaves connection non-null; request clears the
        // field when its own finally runs.
        if(reader != null)
        {
            try {
                reader.close();
                reader = null;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(connection != null)
        {
            connection.disconnect();
        }
    }

    /**
     * 전달된 파라미터들로 이루어진 urlQuery(post기반)를 구축한다.
     * 인코딩에 실패하면 null을 돌려준다.
     */
    private String buildQuery(HashMap<String, String> params)
    {
        String result = null;

        if (params != null)
        {
            StringBuilder collectionBuilder = new StringBuilder();
            // Pairs are joined with & in HashMap iteration order, which is unspecified. URLEncoder
            // turns spaces into +, so {q: "a b"} gives "q=a+b".
            for ( String key : params.keySet() )
            {
                String value = params.get(key);

                if (collectionBuilder.length() > 0)
                {
                    collectionBuilder.append("&");
                }

                try
                {
                    collectionBuilder.append(URLEncoder.encode(key, charset));
                    collectionBuilder.append("=");
                    collectionBuilder.append(URLEncoder.encode(value, charset));
                }
                catch(UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                    return null;
                }
            }

            result = collectionBuilder.toString();
        }

        return result;
    }
}
