/*
 * Sends blocking HTTP requests with HttpURLConnection and returns the whole response body decoded
 * as UTF-8. executeHttpPost form-encodes its pairs into the request body. Both request methods,
 * and DownloadImageTask, read the reply through readBytes, which buffers the body and then
 * disconnects.
 */
package com.melreren.recharge;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class CustomHttpClient {

    public static String executeHttpGet(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        return new String(readBytes(con), "UTF-8");
    }

    public static String executeHttpPost(String url, ArrayList<NameValuePair> postParameters)
            throws Exception {
        StringBuilder form = new StringBuilder();
        // Joins name=value pairs with '&', adding the separator only from the second pair on, and
        // URL-encodes each side as UTF-8; for example Cmd=OFFERLIST and Mob="98 76" become
        // "Cmd=OFFERLIST&Mob=98+76".
        for (NameValuePair pair : postParameters) {
            if (form.length() > 0) {
                form.append("&");
            }
            form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append("=")
                    .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("POST");
        // getOutputStream throws unless setDoOutput(true) was called first.
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = con.getOutputStream();
        out.write(form.toString().getBytes("UTF-8"));
        out.close();
        return new String(readBytes(con), "UTF-8");
    }

    /**
     * Package-private so DownloadImageTask can reuse it. getInputStream throws for status codes of
     * 400 and above, so an error reply surfaces as an exception rather than a body; disconnect
     * runs in finally on both paths.
     */
    static byte[] readBytes(HttpURLConnection con) throws Exception {
        try {
            InputStream in = con.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toByteArray();
        } finally {
            con.disconnect();
        }
    }
}
