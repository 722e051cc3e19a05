/*
 * Reads the full response body of an already opened HttpURLConnection into one string. Each line
 * read gets a "\n" appended, so the result uses "\n" line endings and ends with one. It returns
 * null when no connection is set or the input stream is null.
 */
package hd.dt.weather.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.apache.http.impl.client.DefaultHttpClient;

public final class WeatherFetcher {

    /**
     * Must be set and opened by the caller before readBody; readBody does not connect it itself.
     */
    public HttpURLConnection connection;

    private final String tag = this.getClass().getSimpleName();
    private DefaultHttpClient httpClient = new DefaultHttpClient();

    public final String readBody() throws IOException {
        String body = null;
        if (connection != null) {
            InputStream in = connection.getInputStream();
            if (in != null) {
                StringBuffer buffer = new StringBuffer();
                // The bytes are decoded with the platform default charset, since no charset is
                // given.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while (true) {
                    line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    // readLine strips "\n", "\r" or "\r\n", so every line is rejoined with a
                    // single "\n".
                    buffer.append(line + "\n");
                }
                reader.close();
                in.close();
                return buffer.toString();
            }
        }
        return body;
    }

}
