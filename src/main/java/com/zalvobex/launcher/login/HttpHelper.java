/*
 * Posts URL-encoded forms over HTTP or HTTPS and returns the response body as a string. The four
 * context-taking methods check connectivity, returning null when offline, then build a small field
 * list and hand it to post, which delegates to postRequest. postRequest obtains a new client from
 * createHttpClient on every call, so no connection state is shared between requests.
 */
package com.zalvobex.launcher.login;

import android.content.Context;

import com.zalvobex.launcher.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpHelper {
    /**
     * Registers plain sockets on port 80 and the library's default SSL factory on 443 behind a
     * thread-safe connection manager, with HTTP/1.1 and ISO-8859-1 as the default content charset;
     * any exception during setup falls back to a default-configured client.
     */
    private static HttpClient createHttpClient() {
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "ISO-8859-1");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // 失败回退到默认客户端
            e.printStackTrace();
            return new DefaultHttpClient();
        }
    }

    /**
     * 查询用户信息
     */
    public static String postSessionQuery(Context context, String url, String session) {
        // Sends the session under the form key "session"; the result is null when offline, an
        // empty string on a non-200 reply or failure, otherwise the body.
        if (!CommonUtils.isNetworkConnected(context)) {
            return null;
        }

        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("session", session));
        return HttpHelper.post(url, pairs, null);
    }


    /**
     * 携带session的请求
     */
    public static String postWithSession(Context context,
                                         String url,
                                         String session) {
        // 无网络时直接返回null
        if (!CommonUtils.isNetworkConnected(context)) {
            return null;
        }

        // Builds the same single "session" field as postSessionQuery, so both produce an identical
        // request for the same URL.
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("session", session));
        return HttpHelper.post(url, pairs, null);
    }

    /**
     * token拼接类登录
     */
    public static String postWithToken(Context context,
                                 String url,
                                 String token,
                                 String source) {
        // 无网络时直接返回null
        if (!CommonUtils.isNetworkConnected(context)) {
            return null;
        }

        // Sends the token and source under form keys of the same names.
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("token", token));
        pairs.add(new BasicNameValuePair("source", source));
        return HttpHelper.post(url, pairs, null);
    }

    /**
     * 学校账号登录
     */
    public static String postWithCredentials(Context context,
                                             String url,
                                             String username,
                                             String password,
                                             String source) {
        // 无网络时直接返回null
        if (!CommonUtils.isNetworkConnected(context)) {
            return null;
        }

        // The username goes out under the form key "account", together with password and source.
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("account", username));
        pairs.add(new BasicNameValuePair("password", password));
        pairs.add(new BasicNameValuePair("source", source));
        return HttpHelper.post(url, pairs, null);
    }

    /**
     * Returns an empty string when the request throws or the status is not 200.
     */
    public static String post(String url, List<NameValuePair> params, String fileName) {
        return postRequest(url, params, fileName, "POST");
    }

    /**
     * Returns an empty string, distinct from the null the wrappers return when offline, on any
     * exception or non-200 status. The 10-second connect and 15-second read timeouts are written
     * into the client's parameters after creation and before execute, and a null params list sends
     * the POST with no body.
     */
    private static  String postRequest(String url, List<NameValuePair> params, String fileName, String method) {
        String serverResponse = "";
        HttpPost request = null;
        try {
            HttpClient client = createHttpClient();
            request = new HttpPost(url);
            if (null != params) {
                request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            }
            client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10 * 1000);
            client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 15 * 1000);

            HttpResponse response = client.execute(request);
            if (response != null && response.getStatusLine() != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                serverResponse = EntityUtils.toString(response.getEntity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (request != null) {
                // Aborting in finally releases the connection on every path, including after the
                // body has been read into a string.
                request.abort();
            }
        }
        return serverResponse;
    }
}
