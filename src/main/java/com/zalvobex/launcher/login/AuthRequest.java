/*
 * Sends form-encoded POST requests to an authentication service and keeps the body of the most
 * recent reply, alongside static helpers that convert between bytes, uppercase hex and Base64.
 * Each request method builds its URL as baseUrl + servicePath + an operation name, posts through
 * postAndStore and returns this, so a caller issues a request and then reads getResponse; each new
 * request overwrites the previous response.
 */
package com.zalvobex.launcher.login;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 统一认证访问请求
 */
public class AuthRequest {
    /** 服务器地址 */
    private final String baseUrl;
    /** 服务路径 */
    private final String servicePath;
    /** 最后一次请求结果 */
    private String response;

    /**
     * No separator is inserted when URLs are built, so baseUrl and servicePath must already
     * contain any slashes the final URL needs.
     */
    public AuthRequest(String baseUrl, String servicePath) {
        this.baseUrl = baseUrl;
        this.servicePath = servicePath;
    }

    /**
     * 十六进制转换
     */
    private static byte hexCharToByte(char c) {
        // Returns the character's position in the uppercase hex alphabet, e.g. 'C' gives 12; a
        // character outside it gives -1.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Post请求
     */
    private AuthRequest postAndStore(String url, List<BasicNameValuePair> pairs) {
        // Clears the stored response first, so after a thrown exception or a 404 getResponse
        // returns null; any other status, server errors included, stores the body. Only a
        // 15-second connect timeout is set, and the connection manager is shut down on every path.
        response = null;
        DefaultHttpClient client = null;
        try {
            HttpPost httpPost = new HttpPost(url);
            HttpParams connectionParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(connectionParams, 15000);
            httpPost.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
            client = new DefaultHttpClient(connectionParams);
            HttpResponse httpResponse = client.execute(httpPost);
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_NOT_FOUND)
                response = EntityUtils.toString(httpResponse.getEntity());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (client != null)
                client.getConnectionManager().shutdown();
        }
        return this;
    }

    /**
     * 转换成16进制字符串
     */
    public static String bytesToHex(byte[] values) {
        // Masks each byte to 0..255 so negative bytes are not sign-extended, then pads single
        // digits with a leading zero; e.g. {0x0A, (byte) 0xFF} becomes "0AFF". Null or empty input
        // returns null rather than an empty string.
        String hex = "";
        if (values != null && values.length > 0) {
            StringBuilder stringBuilder = new StringBuilder("");
            for (int i = 0; i < values.length; i++) {
                int v = values[i] & 0xFF;
                String digits = Integer.toHexString(v).toUpperCase();
                if (digits.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(digits);
            }
            hex = stringBuilder.toString();
        } else {
            hex = null;
        }
        return hex;
    }

    /**
     * Base64解码
     */
    public static byte[] base64Decode(String key) {
        // Null input and any decoding exception both yield null.
        if (key == null) return null;
        byte[] binaryData = null;
        try {
            binaryData = Base64.decode(key, Base64.DEFAULT);
        } catch (Exception e) {
        }
        return binaryData;
    }

    /**
     * 16进制转字节
     */
    public static byte[] hexToBytes(String hexString) {
        // Upper-cases first so lowercase digits map through hexCharToByte, then folds each pair
        // high nibble first: "0aff" becomes {0x0A, (byte) 0xFF}. An odd trailing character is
        // dropped, since only length / 2 pairs are read.
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            bytes[i] = (byte) (hexCharToByte(hexChars[pos]) << 4 | hexCharToByte(hexChars[pos + 1]));
        }
        return bytes;
    }

    public AuthRequest requestRsaGenerate() {
        List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
        postAndStore(baseUrl + servicePath + "rsaGenerate", nvps);
        return this;
    }

    /**
     * Posts the four values under the form keys sessionid, userName, password and xmlInfo to the
     * UserLogin2 operation; any encoding of the values is left to the caller.
     */
    public AuthRequest requestUserLogin(String sessionid, String username, String password, String xmlInfo) {
        List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
        nvps.add(new BasicNameValuePair("sessionid", sessionid));
        nvps.add(new BasicNameValuePair("userName", username));
        nvps.add(new BasicNameValuePair("password", password));
        nvps.add(new BasicNameValuePair("xmlInfo", xmlInfo));
        postAndStore(baseUrl + servicePath + "UserLogin2", nvps);
        return this;
    }


    public String getResponse() {
        return response;
    }

}
