/*
 * Sends one HTTP request with an optional UTF-8 body and returns the whole response body as text,
 * or null if any step throws. The connection is configured, the body written, the response read
 * line by line, and the streams and connection are closed in the finally block.
 */
package com.renlavan.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Http交互类.
 */

public class HttpClient {
    public static String httpRequest(String httpUrl, String method, String body, String contentType) {
        String result = null;
        URL url;
        OutputStream outputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        HttpURLConnection connection = null;

        try {
            //建立连接.
            url = new URL(httpUrl);
            connection = (HttpURLConnection) url.openConnection();

            //设置连接属性.
            if (body != null && body.trim().length() > 0)
                connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod(method);
            connection.setUseCaches(false);
            if (contentType != null && contentType.trim().length() > 0)
                connection.setRequestProperty("Content-Type", contentType);

            //建立实际的连接.
            connection.connect();
            //写入请求体.
            if (body != null && body.trim().length() > 0) {
                byte[] outputInBytes = body.getBytes("utf-8");
                outputStream = connection.getOutputStream();
                outputStream.write(outputInBytes, 0, outputInBytes.length);
            }
            //读取响应.
            inputStreamReader = new InputStreamReader(connection.getInputStream(), "utf-8");
            reader = new BufferedReader(inputStreamReader);
            String lines;
            StringBuilder sb = new StringBuilder();
            while ((lines = reader.readLine()) != null) {
                // readLine removes each line ending and "\n" is added back, so a non-empty
                // response always ends in a newline.
                lines = lines + "\n";
                sb.append(lines);
            }
            result = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each close has its own try, so one failing close does not skip the others or the
            // disconnect.
            try {
                if (outputStream != null)
                    outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (inputStreamReader != null)
                    inputStreamReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (connection != null)
                connection.disconnect();
        }
        return result;
    }
}
