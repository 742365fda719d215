/*
 * Static helpers for a launcher app, with no shared state except a lazily filled package-to-code
 * map used by lookupCode. They cover file URIs and APK install intents, URL-style escaping of file
 * names, image downscaling and asynchronous image display, password-field toggling, network and
 * device queries, and directory deletion. filterAppList prepares an AppItem list: it removes the
 * launcher itself and the system settings app, moves config items marked custom to the front, and
 * drops the other config items. parseUrlFromXml pulls a URL out of a JSON string inside an XML
 * reply, such as the one requestWithName returns from an HTTP post. Most helpers catch exceptions,
 * print the stack trace, and return null, "" or "0" instead of throwing.
 */
package com.zalvobex.launcher.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout.LayoutParams;

import com.zalvobex.launcher.custom.AppItem;
import com.zalvobex.launcher.login.HttpHelper;
import com.zalvobex.launcher.util.AsyncImageLoader.ImageCallback;
import com.zalvobex.launcher.util.ConfigParser.PageInfo;
import com.zalvobex.launcher.util.ConfigParser.PageItem;
import com.zalvobex.launcher.util.ConfigParser.ParsedConfig;
import com.zalvobex.launcher.util.ConfigParser.SeriesInfo;
import com.zalvobex.launcher.views.basic.FragmentPageItemCompat;
import com.pep.platform.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class CommonUtils {

    // Log tag used by the FileLogger calls throughout the class.
    static String TAG = "Func";

    // Maps a package name to an Integer code. It stays null until the first lookupCode call, which
    // creates it and fills it once through DeviceHelper.fillDefaultPackages.
    static private HashMap<String, Integer> valueCache;

    // On Android N and later this returns a FileProvider content URI; older versions get a plain
    // file URI. The authority string must match a provider declared for the app, or getUriForFile
    // throws.
    public static Uri getFileUri(Context context, File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "com.pep.platform.fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    // Escapes the last path segment and leaves the directory part as it is. Spaces take priority:
    // if the name has any space, only spaces are replaced and hyphens stay. Names with no slash,
    // or whose last segment does not split into exactly one base and one extension, come back
    // unchanged. Example: "dir/my file.txt" gives "dir/my%20file.txt".
    public static String encodeFileName(String fileName) {
        String res = fileName;
        if (fileName.contains(" ")) {
            int index = res.lastIndexOf("/");
            if (index == -1) {
                return res;
            }
            String base = fileName.substring(0, index + 1);
            String name = fileName.substring(index + 1);
            String[] dividename = name.split("\\.");
            if ((dividename == null) || (dividename.length != 2)) {
                return res;
            }
            String postfix = "." + dividename[1].toString();
            // The name is split on spaces before encoding because URLEncoder turns a space into
            // "+". Rejoining the encoded parts with "%20" yields a percent-encoded space instead.
            String[] parts = dividename[0].split(" ");
            if (parts == null) {
                return res;
            }
            for (int i = 0, len = parts.length; i < len; i++) {
                try {
                    parts[i] = URLEncoder.encode(parts[i], "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            String tem = base + parts[0];
            for (int i = 1, len = parts.length; i < len; i++) {
                tem += "%20" + parts[i];
            }
            res = tem + postfix;
        } else if (fileName.contains("-")) {
            int index = res.lastIndexOf("/");
            if (index == -1) {
                return res;
            }
            String base = fileName.substring(0, index + 1);
            String name = fileName.substring(index + 1);
            String[] dividename = name.split("\\.");
            if ((dividename == null) || (dividename.length != 2)) {
                return res;
            }
            String postfix = "." + dividename[1].toString();
            // URLEncoder leaves "-" unencoded, so hyphens are split out here and rejoined as
            // "%2D". For example, "dir/a-b.png" becomes "dir/a%2Db.png".
            String[] parts = dividename[0].split("-");
            if (parts == null) {
                return res;
            }
            for (int i = 0, len = parts.length; i < len; i++) {
                try {
                    parts[i] = URLEncoder.encode(parts[i], "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            String tem = base + parts[0];
            for (int i = 1, len = parts.length; i < len; i++) {
                tem += "%2D" + parts[i];
            }
            res = tem + postfix;
        }

        return res;
    }

    // Posts a single form field "name" to the URL through HttpHelper and returns the response
    // text. Any exception is printed and yields null.
    public static String requestWithName(String url, String name) {
        String xml = null;
        try {
            List paramList = new ArrayList(1);
            paramList.add(new BasicNameValuePair("name", String.valueOf(name)));
            xml = HttpHelper.post(url, paramList, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return xml;
    }

    // Returns "" when the key is absent. A present key goes through getString, which throws
    // JSONException for a JSON null value and otherwise returns the value as a string.
    public static String getJsonStringOrEmpty(JSONObject obj, String key) throws JSONException {
        String value = "";
        if (obj.has(key)) {
            value = obj.getString(key);
        }

        return value;
    }

    // Repeats finalization and garbage collection while each pass raises the free-memory figure,
    // and stops at the first pass that frees nothing more. Every pass, including the last, is
    // logged as a warning.
    public static void releaseMemory() {
        long wasFree = Runtime.getRuntime().freeMemory();
        while (true) {
            Runtime.getRuntime().runFinalization();
            Runtime.getRuntime().gc();
            long isFree = Runtime.getRuntime().freeMemory();
            FileLogger.logWarn(TAG, "isFree:" + isFree + "  wasFree:" + wasFree);
            if (isFree <= wasFree) {
                break;
            }
            wasFree = isFree;
        }
    }

    // Downscales an image in place so its width is no larger than the given width, then rewrites
    // the file at the same path as a JPEG at quality 100. Files already at or below that width are
    // left untouched. A failed decode returns without writing anything.
    public static void compressImageFile(int width, String filePath) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The first decode only reads the bounds into opt.outWidth, without allocating pixels.
            // That width decides whether any resampling is needed.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fis.getFD(), null, opt);
            int srcWidth = opt.outWidth;
            if (srcWidth > width) {
                opt.inJustDecodeBounds = false;
                opt.inSampleSize = 1;
                // The sample size doubles for each halving, as the decoder uses powers of two. For
                // example, srcWidth 1000 and width 300 give 500 with size 2, then 250 with size 4.
                while (srcWidth > width) {
                    opt.inSampleSize *= 2;
                    srcWidth /= 2;
                }
                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, opt);
                if (bitmap == null) {
                    return;
                }
                // This overwrites the source path, so whatever the original format was, the file
                // now holds JPEG data.
                OutputStream fos = new FileOutputStream(filePath);
                bitmap.compress(CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Any input type other than the visible-password combination switches the field to visible
    // text with the password_unshow icon. Only the exact visible combination switches back to a
    // masked password with the password_show icon. Suggestions stay disabled in both states.
    public static void togglePasswordVisibility(EditText editText, ImageButton toggleButton) {
        int resId;
        int inputType = editText.getInputType();
        if (inputType != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            resId = R.raw.password_unshow;
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            resId = R.raw.password_show;
        }
        toggleButton.setImageResource(resId);
        // After the type change, the cursor is placed after the last character. Empty text is
        // skipped.
        Editable editable = editText.getText();
        int selectionCount = editable.length();
        if (selectionCount != 0) {
            Selection.setSelection(editable, selectionCount);
        }
    }

    // Keeps the layout height and sets the width to match the drawable's aspect ratio, then uses
    // the drawable as the background. For example, height 100 with a 200x50 drawable gives width
    // 100*200/50 = 400. The multiplication comes first, so integer division does not lose
    // precision early. The layout params must be RelativeLayout params, or the cast throws.
    public static void fitViewToDrawable(ImageView view, Drawable drawable) {
        if (drawable != null) {
            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            int w = drawable.getIntrinsicWidth();
            int h = drawable.getIntrinsicHeight();
            lp.width = lp.height * w / h;
            view.setLayoutParams(lp);
            view.setBackgroundDrawable(drawable);
        }
    }

    // Shows a drawable returned directly by load right away. One delivered later through the
    // callback is applied the same way. In both cases the width is resized to the drawable's
    // aspect ratio at the current height, and the drawable becomes the background.
    public static void loadImageView(ImageView view, String url) {
        AsyncImageLoader asyncImageLoader = AsyncImageLoader.getInstance();
        if (asyncImageLoader == null) {
            FileLogger.logWarn(TAG, "asyncImageLoader == null");
            return;
        }
        Drawable drawable = asyncImageLoader.load(url, view, new ImageCallback() {

            @Override
            public void onImageLoaded(Drawable drawable, View imageView, String imageUrl) {
                // A later result is applied only while the view's tag still equals the URL that
                // was loaded. A view whose tag has changed keeps its current image, and the
                // mismatch is logged.
                if (imageUrl.equals(imageView.getTag())) {
                    ImageView tempView = (ImageView) imageView;
                    if (drawable != null) {
                        LayoutParams lp = (LayoutParams) imageView.getLayoutParams();
                        int w = drawable.getIntrinsicWidth();
                        int h = drawable.getIntrinsicHeight();
                        lp.width = lp.height * w / h;
                        imageView.setLayoutParams(lp);
                        tempView.setBackgroundDrawable(drawable);
                    }
                } else {
                    FileLogger.logWarn(TAG, "imageUrl:" + imageUrl + " view:" + (String) imageView.getTag());
                }
            }
        });
        if (drawable != null) {
            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            int w = drawable.getIntrinsicWidth();
            int h = drawable.getIntrinsicHeight();
            lp.width = lp.height * w / h;
            view.setLayoutParams(lp);
            view.setBackgroundDrawable(drawable);
        }
    }

    // Same direct-or-callback flow as loadImageView, but the image is handed to the page item
    // through setMyImageDrawable, with no resizing. A null drawable in the callback is logged as a
    // failed load.
    public static void loadPageItemImage(final FragmentPageItemCompat pageItem, String url) {
        AsyncImageLoader asyncImageLoader = AsyncImageLoader.getInstance();
        if (asyncImageLoader == null) {
            FileLogger.logWarn(TAG, "asyncImageLoader == null");
            return;
        }
        Drawable drawable = asyncImageLoader.load(url, pageItem, new ImageCallback() {

            @Override
            public void onImageLoaded(Drawable drawable, View imageView, String imageUrl) {
                if (imageUrl.equals(imageView.getTag())) {
                    FragmentPageItemCompat tempView = (FragmentPageItemCompat) imageView;
                    if (drawable != null) {
                        tempView.setMyImageDrawable(drawable);
                    } else
                        FileLogger.logWarn(TAG, "imageLoaded fail");
                } else {
                    FileLogger.logWarn(TAG, "imageUrl:" + imageUrl + " view:" + (String) imageView.getTag());
                }
            }
        });
        if (drawable != null) {
            pageItem.setMyImageDrawable(drawable);
        }
    }

    // Finds the entry by passing indexOf a probe AppItem that carries only the package name, so
    // the match depends on AppItem's equals. The entry is removed, marked selected, and reinserted
    // at the index. The index is applied after removal, so it must not exceed the list's reduced
    // size. A package not in the list is ignored.
    private static void moveAppToIndex(ArrayList<AppItem> mAppInfoList, String packageName, int index) {
        AppItem key = new AppItem();
        key.setPackageName(packageName);
        int position = mAppInfoList.indexOf(key);// 查找类在数组中的下标
        if (position >= 0) {
            AppItem appInfo = mAppInfoList.get(position);
            if (appInfo != null) {
                if (mAppInfoList.remove(appInfo)) {
                    appInfo.setSelected(true);
                    mAppInfoList.add(index, appInfo);
                }
            }
        }
    }

    // True for 0 and for anything above 100. Negative numbers and 1 through 100 return false. For
    // example, 0 gives true, 50 gives false, 101 gives true.
    public static boolean isOutOfRange(int number) {
        return number == 0 || number > 100;
    }

    // Returns true as soon as any network, of any type, reports the CONNECTED state, and logs its
    // isConnected value. A null context, a missing service or no connected network gives false.
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo networkInfo[] = cm.getAllNetworkInfo();
                if (networkInfo != null) {
                    for (int i = 0; i < networkInfo.length; i++) {
                        if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                            FileLogger.logWarn("ConnectionChangeReceiver",
                                    "isConnected()" + networkInfo[i].isConnected());
                            return true;
                        }
                    }

                }
            }
        }
        return false;
    }

    // Deletes everything under the directory, but not the directory itself. Each subdirectory is
    // emptied before it is deleted, since File.delete cannot remove a directory that still has
    // entries. Returns false only for null or a path that cannot be listed. Otherwise it returns
    // true, whatever the individual deletions return.
    public static boolean deleteDirectoryContents(File dirFile) {
        if (dirFile == null) {
            return false;
        }
        File[] dirFiles = dirFile.listFiles();
        if (dirFiles == null)
            return false;
        for (File file : dirFiles) {
            if (file.isDirectory()) {
                deleteDirectoryContents(file);
            }
            file.delete();
        }
        return true;
    }

    // Edits the list in place and returns whether any apps are left. A null or empty list returns
    // false straight away. Config entries with a null or empty package are skipped, as are null or
    // empty series and pages.
    public static boolean filterAppList(ArrayList<AppItem> apps, Context context, ParsedConfig parsedConfig) {
        if (apps == null || apps.isEmpty()) {
            return false;
        }

        // remove launcher app
        AppItem app = new AppItem();
        final String packageName = context.getPackageName();
        // The same probe object is reused for both removals. List.remove drops the first entry
        // that equals it, so its package name is set before each call.
        app.setPackageName(packageName);
        apps.remove(app);
        // remove settings app
        app.setPackageName("com.android.settings");
        apps.remove(app);

        if (parsedConfig != null && parsedConfig.series != null && !parsedConfig.series.isEmpty()) {
            // Counts the custom items placed so far across all series and pages. The nth custom
            // item, counting from 0, therefore lands at index n, which keeps the config order at
            // the front.
            int i = 0;
            for (SeriesInfo seriesInfo : parsedConfig.series) {
                if (seriesInfo == null || seriesInfo.pages == null || seriesInfo.pages.isEmpty()) {
                    continue;
                }
                for (PageInfo pageInfo : seriesInfo.pages) {
                    if (pageInfo == null || pageInfo.items == null || pageInfo.items.isEmpty()) {
                        continue;
                    }
                    for (PageItem item : pageInfo.items) {
                        if (item == null || TextUtils.isEmpty(item.pkg)) {
                            continue;
                        }
                        // apps marked custom in the config move to the front, in config order
                        if (item.isCustom) {
                            moveAppToIndex(apps, item.pkg, i);
                            i++;
                        } else {
                            // remove app info from list which not needed by config
                            removeAppInfo(apps, item.pkg);
                        }
                    }
                }
            }
        }

        if (apps.isEmpty()) {
            return false;
        }

        return true;
    }

    // Builds a probe AppItem with only the package name and removes matches from the list through
    // List.remove. Only the second remove call decides the returned result and the log line.
    private static boolean removeAppInfo(ArrayList<AppItem> mAppInfoList, String packageName) {
        AppItem pageItem = new AppItem();
        pageItem.setPackageName(packageName);

        mAppInfoList.remove(pageItem);

        boolean result = mAppInfoList.remove(pageItem);
        if (result) {
            FileLogger.logInfo(TAG, "mAppInfoList.remove: " + pageItem.getPackageName() + " " + pageItem.getName());
        }
        return result;
    }

    public static int getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    // Returns null when decoding fails, or when decodeFile itself returns null for an unreadable
    // file. Exceptions are caught and printed.
    public static Bitmap decodeBitmapFile(String filePath) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    // Reads the versionName of this app's own package. Returns null if the lookup throws.
    public static String getVersionName(Context context) {
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionName;
    }

    // On Android O and later without install permission, the system screen for allowing unknown
    // sources is opened first. Execution does not wait for the user's choice, and the installer
    // intent is started right afterwards anyway. NEW_TASK is added because the context need not be
    // an Activity. The read grant lets the installer open a content URI from getFileUri.
    public static void installApk(Context context, File file) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!context.getPackageManager().canRequestPackageInstalls()) {
                // 提示用户允许安装未知来源的应用
                Uri packageURI = Uri.parse("package:" + context.getPackageName());
                intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            intent = new Intent(Intent.ACTION_VIEW);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
        }
        intent.setDataAndType(getFileUri(context, file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    // Same direct-or-callback flow as loadImageView, with the same tag check. Here the drawable is
    // set as the image content rather than the background, and the layout size is left unchanged.
    public static void showImageView(ImageView view, String url) {
        AsyncImageLoader asyncImageLoader = AsyncImageLoader.getInstance();
        if (asyncImageLoader == null) {
            FileLogger.logWarn(TAG, "asyncImageLoader == null");
            return;
        }
        Drawable drawable = asyncImageLoader.load(url, view, new ImageCallback() {

            @Override
            public void onImageLoaded(Drawable drawable, View imageView, String imageUrl) {
                if (imageUrl.equals(imageView.getTag())) {
                    ImageView tempView = (ImageView) imageView;
                    if (drawable != null) {
                        tempView.setImageDrawable(drawable);
                    }
                } else {
                    FileLogger.logWarn(TAG, "imageUrl:" + imageUrl + " view:" + (String) imageView.getTag());
                }
            }
        });
        if (drawable != null) {
            view.setImageDrawable(drawable);
        }
    }

    // Renames the file or directory to its own absolute path with the current millisecond count
    // appended, then deletes it under that name. A directory is emptied recursively first so the
    // final delete can succeed. A null or missing file is ignored.
    public static void deleteFileSafely(File file) {
        if (file != null && file.exists()) {
            File deleteFileTemp = new File(file.getAbsolutePath() + System.currentTimeMillis());
            file.renameTo(deleteFileTemp);
            if (deleteFileTemp.isDirectory()) {
                CommonUtils.deleteDirectoryContents(deleteFileTemp);
            }
            deleteFileTemp.delete();
        }
    }

    // Builds the cache on the first call, then answers from it. Returns null for any package name
    // that fillDefaultPackages did not add.
    public static Integer lookupCode(String packageName) {
        if (valueCache == null) {
            valueCache = new HashMap<String, Integer>();
            DeviceHelper.fillDefaultPackages(valueCache);
        }
        return valueCache.get(packageName);
    }

    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    // Returns this app's versionCode as a string, or "0" if the lookup throws.
    public static String getVersionCode(Context context) {
        String versionCode = "0";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = String.valueOf(packageInfo.versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /*
     * 获取Mac 地址
     */
    public static String getMacAddress(Context context) {
        // Returns "" if the lookup throws. The result can also be null if WifiInfo.getMacAddress
        // returns null.
        String macAddress = "";
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            macAddress = info.getMacAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return macAddress;
    }

    // Returns "" when no loader instance exists. Otherwise it returns the cached path that
    // AsyncImageLoader.getCachedPath gives for the URL.
    public static String getCachedText(String url) {
        AsyncImageLoader asyncImageLoader = AsyncImageLoader.getInstance();
        if (asyncImageLoader == null) {
            FileLogger.logWarn(TAG, "asyncImageLoader == null");
            return "";
        }

        return AsyncImageLoader.getCachedPath(url);
    }

    public static String getChannelId(Context context) {
        return "0";
    }

    // Reads only the first element named "string", matched case-insensitively, and parses its text
    // as a JSON object to get the "URL" key. Returns null for empty input, when no such element
    // exists, or when that element's text is empty. Any exception during parsing is printed and
    // yields whatever value was set before it.
    public static String parseUrlFromXml(String xml) {
        String url = null;
        XmlPullParser pullParser = null;
        InputStream inputStream = null;
        try {
            if (TextUtils.isEmpty(xml)) {
                return url;
            }

            try {
                inputStream = new ByteArrayInputStream(xml.getBytes("utf-8"));

                pullParser = XmlPullParserFactory.newInstance().newPullParser();
                pullParser.setInput(inputStream, "utf-8");
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            int event = pullParser.getEventType();
            int i = 1;
            // 循环读取xml文件内容
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("string".equalsIgnoreCase(pullParser.getName())) {
                            // The counter i goes from 1 to 2 after the first "string" element, so
                            // later "string" elements are passed over. The loop still runs to
                            // END_DOCUMENT.
                            if (i == 1) {
                                String jsonInString = pullParser.nextText();
                                if (!TextUtils.isEmpty(jsonInString)) {
                                    JSONObject jsonobject = new JSONObject(jsonInString);
                                    url = jsonobject.getString("URL");
                                }
                                i++;
                            }

                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                event = pullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return url;
    }

    // Returns null when no loader instance exists. Otherwise it returns what
    // AsyncImageLoader.loadImageFromUrl gives for the URL.
    public static Drawable getCachedDrawable(String url) {
        AsyncImageLoader asyncImageLoader = AsyncImageLoader.getInstance();
        if (asyncImageLoader == null) {
            FileLogger.logWarn(TAG, "asyncImageLoader == null");
            return null;
        }

        return AsyncImageLoader.loadImageFromUrl(url);
    }

}
