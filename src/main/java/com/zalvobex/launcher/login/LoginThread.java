/*
 * Performs an encrypted login against the authentication service on its own thread and reports the
 * outcome to a Handler as a Bundle. run requests an RSA session and public key, encrypts the
 * username and password with that key, logs in with them and a device-description XML, then
 * 3DES-decrypts the returned user record, parses it, downloads the avatar and sends the result.
 * The Bundle's "status" is 0 on success, -2 when the parsed user has no uid, and -1 for every
 * other failure, exceptions included.
 */
package com.zalvobex.launcher.login;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zalvobex.launcher.util.AppConfig;
import com.zalvobex.launcher.util.DeviceUtils;
import com.zalvobex.launcher.util.StoragePaths;
import com.fennolor.Crypto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class LoginThread extends Thread {
	
	private final Context context;
	private final String username;
	private final String password;
	private final String requestXml;
	private final Handler handler;

	static {
		// Runs once when the class loads, so it precedes every Crypto call made in run.
		Crypto.initialize("");
	}

	public LoginThread(final Context ctx, final String userName, final String passwordRaw, final Handler handler) {
        this.context = ctx;
        this.username = userName;
        this.password = passwordRaw;
        this.handler = handler;
        // The XML is built once here on the constructing thread, not in run, so the device values
        // are read when the thread object is created.
        this.requestXml = buildRequestXml();
	}

    private String buildRequestXml() {
        String deviceId = DeviceUtils.getAndroidId(context);
        String model = DeviceUtils.getDeviceModel(context);
        String wifiMac = DeviceUtils.getWifiMacCached(context);
        String pkg = context.getPackageName();
        return "<?xml version=\"1.0\" encoding=\"gb2312\" ?>"
                + "<info>"
                + "<device id=\"" + deviceId
                + "\" model=\"" + model
                + "\" wifimac=\"" + wifiMac
                + "\"/>"
                + "<package name=\"" + pkg + "\"/>"
                + "</info>";
    }
	
	/** 获取头像 */
	public static String downloadImage(String imageUrl, String baseName) {
        // Returns the saved file's absolute path, or an empty string when either argument is empty
        // or any step throws.
        if (TextUtils.isEmpty(imageUrl) || TextUtils.isEmpty(baseName)) {
            return "";
        }
        String filePath = "";
        HttpEntity entity = null;
        HttpGet get = null;
        HttpClient httpclient = null;
        FileOutputStream fileOutputStream = null;
        try {

            String extension = ".png";
            if (!TextUtils.isEmpty(imageUrl)) {
                // The extension is the text from the last dot; if that dot lies before a slash, as
                // in a host name, the text holds a '/' and ".png" is used instead, while
                // ".../42/a.jpg" keeps ".jpg".
                extension = imageUrl.substring(imageUrl.lastIndexOf("."));
                if (TextUtils.isEmpty(extension) || extension.contains("/")) {
                    extension = ".png";
                }
            }
            String filename = baseName + extension;

            URL url = new URL(imageUrl);
            get = new HttpGet(url.toURI());

            httpclient = new DefaultHttpClient();
            httpclient.getParams().setParameter("http.connection.timeout", 5000);
            httpclient.getParams().setParameter("http.socket.timeout", 10000);
            HttpResponse response = httpclient.execute(get);
            entity = response.getEntity();

            // Buffering reads the whole body into memory before the file is opened.
            BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(entity);
            InputStream inputStream = bufferedHttpEntity.getContent();

            // The file goes to the StoragePaths.getNavigDir() directory as baseName plus
            // extension, replacing any earlier file of that name.
            File outputFile = new File(StoragePaths.getNavigDir(), filename);
            fileOutputStream = new FileOutputStream(outputFile);
            byte[] bytes = new byte[1024];
            int count;
            while ((count = inputStream.read(bytes)) > 0) {
                fileOutputStream.write(bytes, 0, count);
            }
            fileOutputStream.flush();
            filePath = outputFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleanup runs on every path; an IOException while closing is logged and the path
            // already computed is still returned.
            try {
                if (httpclient != null)
                    httpclient.getConnectionManager().shutdown();
                if (entity != null) {
                    try {
                        entity.consumeContent();
                    } catch (IOException e2) {
                    }
                }
                if (get != null)
                    get.abort();
                if (fileOutputStream != null)
                    fileOutputStream.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        return filePath;
	}
	
	@Override
	public void run() {
		try {
			Message m = handler.obtainMessage();
			Bundle bundle = new Bundle();
			AuthRequest authRequest = new AuthRequest(AppConfig.serverUrl,
                    AppConfig.rsaServicePath);
			// AuthRequest keeps only its latest response, so fetchRsa must run after
			// requestRsaGenerate and before requestUserLogin, and fetchDes after requestUserLogin.
			authRequest.requestRsaGenerate();// 获取RSA

			RsaClient rsaClient = new RsaClient(context);
			
			rsaClient.fetchRsa(authRequest);
			Rsa rsaInfo = rsaClient.getRsa();
			
			// A missing RSA record, session id or public key stops with status -1 before any
			// credentials are encrypted.
			if (rsaInfo == null || TextUtils.isEmpty(rsaInfo
					.getSessionId())
					|| TextUtils.isEmpty(rsaInfo.getPubKey())) {
				bundle.putInt("status", -1);
				m.setData(bundle);
				handler.sendMessage(m);
				return;
			}

			/***************************** RSA加密 *********************************/
			byte[] pubKey = AuthRequest.base64Decode(rsaInfo.getPubKey());
			// One RSA handle encrypts both values with the decoded public key; each ciphertext is
			// then sent as uppercase hex from bytesToHex.
			int rsa = Crypto.CreateRSA();
			byte[] encodeUserName = Crypto.RsaEncrypt(
					username.getBytes(),
					Crypto.ENC_TYPE_RSA_PUB,
					pubKey,
					"",
					rsa);
			byte[] encodePassword = Crypto
					.RsaEncrypt(password.getBytes(), Crypto.ENC_TYPE_RSA_PUB, pubKey, "", rsa);
			/** 转16进制的字符串 */
			String encodeUserNameHex = AuthRequest
					.bytesToHex(encodeUserName);
			String encodePasswordHex = AuthRequest
					.bytesToHex(encodePassword);
			
			authRequest.requestUserLogin(rsaInfo.getSessionId(),
					encodeUserNameHex, encodePasswordHex, requestXml);// 登录
			
			rsaClient.fetchDes(authRequest);
			Des desInfo = rsaClient.getDes();// 获取登陆信息
			if (desInfo == null || TextUtils.isEmpty(desInfo.getDesKey())
					|| TextUtils.isEmpty(desInfo.getUinfo())) {
				bundle.putInt("status", -1);
				m.setData(bundle);
				handler.sendMessage(m);
				return;
			}

			/***************************** DES解密 *********************************/
			String userInfofHex = desInfo.getUinfo();
			int des = Crypto.CreateDes();
			// The user record arrives as hex; it is turned into bytes, decrypted with 3DES under
			// the returned key and read as GBK text.
			Crypto.DesSetupKey(Crypto.ENC_TYPE_3DES, desInfo.getDesKey(), des);
			byte[] decode = Crypto
					.DesDecrypt(
							AuthRequest.hexToBytes(userInfofHex), Crypto.ENC_TYPE_3DES,
							des);
			String uinfo = new String(decode, "gbk");
			// Keeps text up to and including the last '>', dropping any bytes after the closing
			// tag; with no '>' the result is an empty string.
			int lastTagEnd = uinfo.lastIndexOf(">");
			uinfo = uinfo.substring(0, lastTagEnd + 1);
		 
			rsaClient.parseUser(uinfo);
			User user = rsaClient.getUser();
			if (user == null) {
				bundle.putInt("status", -1);
				m.setData(bundle);
				handler.sendMessage(m);
				return;
			}
			
			if (TextUtils.isEmpty(user.getUid())
					|| TextUtils.isEmpty(rsaInfo.getSessionId())) {
				bundle.putInt("status", -2);
				m.setData(bundle);
				handler.sendMessage(m);
				return;
			}

			/************************* 下载头像 ***********************/
			String headimage = downloadImage(user.getImageUrl(), user.getUid());

			// On success the Bundle carries the credentials as entered, the DES key, session id,
			// public key, user fields, the local avatar path and the hex-encrypted username.
			bundle.putInt("status", 0);
			bundle.putString("deskey", desInfo.getDesKey());
			bundle.putString("username", username);
			bundle.putString("password", password);
			bundle.putString("uid", user.getUid());
			bundle.putString("sessionid", rsaInfo.getSessionId());
			bundle.putString("publickey", rsaInfo.getPubKey());
			bundle.putString("nickname", user.getNickname());
			bundle.putString("realname", user.getRealName());
			bundle.putString("headimage", headimage);
			bundle.putString("fid", user.getFigure());
			bundle.putString("usernamehexencr", encodeUserNameHex);

			m.setData(bundle);
			handler.sendMessage(m);
		} catch (Exception e) {
			// A fresh message is needed because m is declared inside the try block.
			Message m = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putInt("status", -1);
			m.setData(bundle);
			handler.sendMessage(m);
			e.printStackTrace();
		}
	}
	

}
