/*
 * Singleton that checks a server for a newer APK, asks the user, downloads it with a progress
 * dialog and installs it. checkForUpdate queries on a worker thread through hasUpdate and
 * parseUpdateInfo, then posts to messageHandler, which shows the prompt; accepting opens the
 * download dialog and starts DownloadThread, which posts progress and finally an install request
 * back to the handler. Context, callback, URL, file name, folder and cancel flag live in instance
 * fields shared by these steps. The caller's Handler receives exitMessage or cancelMessage when
 * the user declines or no update exists.
 */
package com.zalvobex.launcher.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import app.systemagent.ISystemAgent;

import com.zalvobex.launcher.MainActivity;
import com.pep.platform.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class UpdateManager {

    /**
     * Set by hasUpdate and read by DownloadThread.
     */
    protected String downloadUrl;

    /**
     * Taken from the name attribute and resolved inside downloadDir by resolveApkFile.
     */
    protected String apkFileName;

    /**
     * 1 marks a forced update whose decline buttons send exitMessage; other values send
     * cancelMessage and disable further checks.
     */
    protected int updateType;

    private Context context;

    private Handler callback;

    private int exitMessage;

    private int cancelMessage;

    private Dialog promptDialog;

    private Dialog progressDialog;

    private ProgressBar progressBar;

    private boolean cancelled = false;

    private static UpdateManager instance;

    /**
     * Assigned by DownloadThread before resolveApkFile runs; installApk depends on that earlier
     * assignment.
     */
    private String downloadDir;

    /**
     * Cleared when no update is found or an optional one is declined, so later checkForUpdate
     * calls do nothing until setUpdateEnabled(true).
     */
    private static boolean updateEnabled = true;

    static {
        instance = new UpdateManager();
    }

    /**
     * Code 0 shows the prompt, 1 sets download progress from arg1, 2 installs. Built with the
     * no-argument Handler constructor while the static instance is created, so the class must
     * first load on a thread with a Looper.
     */
    private final Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    showUpdatePrompt(context);
                    break;

                case 1:
                    if (progressBar != null) {
                        progressBar.setProgress(message.arg1);
                    }
                    break;
                case 2:
                    installApk();
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Compares only the thousands part: 21005 against 20999 gives 21 over 20 and returns true,
     * while 21005 against 21001 gives 21 and 21, false.
     */
    private boolean isVersionNewer(int newVer, int curVer) {
        int newYear = newVer / 1000;
        int curYear = curVer / 1000;
        return newYear > curYear;
    }

    public static void setUpdateEnabled(boolean enabled) {
        UpdateManager.updateEnabled = enabled;
    }

    private void startDownload() {
        // Reset so a cancel from an earlier download does not stop the new one at its first chunk.
        cancelled = false;
        Thread thread = new DownloadThread();
        thread.start();
    }

    public static UpdateManager getInstance() {
        return instance;
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    private int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Canonical paths make the check see through relative segments: a name of ../x.apk resolves
     * outside base and yields null. An empty name resolves to base itself, which lacks the
     * trailing separator, so it is rejected too.
     */
    private File resolveApkFile() throws IOException {
        File base = new File(downloadDir).getCanonicalFile();
        File target = new File(base, apkFileName).getCanonicalFile();
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            return null;
        }
        return target;
    }

    private void installApk() {

        File file;
        try {
            file = resolveApkFile();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (file == null || !file.exists()) {
            return;
        }

        // When the tools are ready, a specific model hands the file to the system agent and other
        // devices restart the tools service with the file path. Otherwise the generic installer is
        // used, and an installed tools service is restarted with only the package to launch.
        if (DeviceHelper.isCklToolsReady(context)) {

            if (DeviceHelper.isPeppadModel()) {
                ISystemAgent systemAgent = MainActivity.getSystemAgent();

                if(systemAgent != null) {
                    try {
                        systemAgent.submitPair(file.getAbsolutePath(), "");
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                Intent serviceIntent = new Intent();
                serviceIntent.setPackage("com.zalvobex.tools");
                serviceIntent.setAction("com.zalvobex.tools.service");

                // 先停止Service
                context.stopService(serviceIntent);

                // 再启动Service
                serviceIntent.putExtra("KEY_INSTALL_FILE_PATH", file.getAbsolutePath());
                serviceIntent.putExtra("KEY_APP_START_PACKAGE", context.getPackageName());
                context.startService(serviceIntent);
            }
        } else {
            CommonUtils.installApk(context, file);

            if (DeviceHelper.hasCklTools(context)) {
                Intent serviceIntent = new Intent();
                serviceIntent.setPackage("com.zalvobex.tools");
                serviceIntent.setAction("com.zalvobex.tools.service");

                // 先停止Service
                context.stopService(serviceIntent);

                // 再启动Service
                serviceIntent.putExtra("KEY_APP_START_PACKAGE", context.getPackageName());
                context.startService(serviceIntent);
            }
        }

    }

    public static boolean isUpdateEnabled() {
        return updateEnabled;
    }

    private void showDownloadDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                android.R.style.Theme_Holo_Light_DialogWhenLarge));
        // Not cancelable, so the dialog closes only through its button or dismissDialogs.
        builder.setTitle(R.string.str_launcher_update_downloading);

        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.softupdate_progress, null);

        // Kept in a field so messageHandler can update it on code 1 messages.
        progressBar = (ProgressBar) view.findViewById(R.id.update_progress);
        builder.setView(view);
        builder.setCancelable(false);
        builder.setNegativeButton(updateType == 1 ? R.string.str_launcher_update_exit
                : R.string.str_launcher_update_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The download loop checks this flag after each chunk, so it stops after at most
                // one more write.
                UpdateManager.this.cancelled = true;

                // 判断是取消还是退出
                if (UpdateManager.this.updateType == 1) {
                    if (UpdateManager.this.callback != null) {
                        UpdateManager.this.callback.sendEmptyMessage(exitMessage);
                    }
                } else {
                    if (UpdateManager.this.callback != null) {
                        UpdateManager.this.callback.sendEmptyMessage(UpdateManager.this.cancelMessage);
                    }
                    updateEnabled = false;
                }

            }
        });
        progressDialog = builder.create();
        progressDialog.show();
        // The dialog is shown before the thread starts, so progress messages already have a bar to
        // update.
        startDownload();
    }

    public void cancel() {
        cancelled = true;
    }

    public void showUpdatePrompt(Context context) {
        // Both defaults are overwritten by the branches below.
        int messageId = R.string.str_launcher_update_info;
        int buttonId = R.string.str_launcher_update_exit;
        if (updateType == 1) {
            messageId = R.string.str_launcher_update_info;
            buttonId = R.string.str_launcher_update_exit;
        } else {
            messageId = R.string.str_launcher_update_info_normal;
            buttonId = R.string.str_launcher_update_cancel;
        }

        // Stored again because the download dialog and installer read the field rather than this
        // parameter.
        this.context = context;
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.context,
                android.R.style.Theme_Holo_Light_DialogWhenLarge));
        builder.setTitle(R.string.str_launcher_update_title);
        builder.setMessage(messageId);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.str_launcher_update_download, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showDownloadDialog();
            }
        });
        builder.setNegativeButton(buttonId, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                // 判断是取消还是退出
                if (UpdateManager.this.updateType == 1) {
                    if (UpdateManager.this.callback != null) {
                        UpdateManager.this.callback.sendEmptyMessage(exitMessage);
                    }
                } else {
                    if (UpdateManager.this.callback != null) {
                        UpdateManager.this.callback.sendEmptyMessage(cancelMessage);
                    }
                    updateEnabled = false;
                }

            }
        });
        promptDialog = builder.create();
        promptDialog.show();
    }

    /**
     * Fields are stored before the worker starts because the thread, the dialogs and the handler
     * read them; the network query runs off the calling thread and only the result is posted back.
     */
    public void checkForUpdate(Context context, Handler callback, final int exitMessage, final int cancelMessage) {
        if (updateEnabled) {
            this.context = context;
            this.callback = callback;
            this.exitMessage = exitMessage;
            this.cancelMessage = cancelMessage;

            new Thread() {
                @Override
                public void run() {
                    if (hasUpdate()) {
                        messageHandler.sendEmptyMessage(0);
                    } else {

                        if (UpdateManager.this.callback != null) {
                            UpdateManager.this.callback.sendEmptyMessage(UpdateManager.this.cancelMessage);
                        }
                        updateEnabled = false;
                    }
                }
            }.start();
        }
    }

    public boolean hasUpdate() {
        if (CommonUtils.isNetworkConnected(context)) {
            // An empty string from parseUpdateInfo means no usable update, so downloadUrl keeps
            // its previous value.
            String url = parseUpdateInfo();
            if (!TextUtils.isEmpty(url)) {
                downloadUrl = url;
                return true;
            }
        }
        return false;
    }

    /**
     * References are cleared so a later call does not dismiss a stale dialog.
     */
    public void dismissDialogs() {
        if (promptDialog != null && promptDialog.isShowing()) {
            promptDialog.dismiss();
            promptDialog = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public String parseUpdateInfo() {

        // The service response is reduced by parseUrlFromXml to a string that is then parsed again
        // as markup holding a ckpl element with an apk child.
        String xml = CommonUtils.requestWithName(AppConfig.apkServerUrl + AppConfig.padFileUrlPath, "PEPPlatform");
        String downloadUrl = CommonUtils.parseUrlFromXml(xml);
        if (TextUtils.isEmpty(downloadUrl)) {
            return "";
        }

        Element doc = Jsoup.parse(downloadUrl, "");

        if (doc == null) {
            return "";
        }

        Element rootNode = doc.getElementsByTag("ckpl").first();

        if (rootNode == null) {
            return "";
        }

        Element versionNode = rootNode.getElementsByTag("apk").first();

        if (versionNode == null) {
            return "";
        }

        String version = "";
        if (versionNode.hasAttr("ver")) {
            version = versionNode.attr("ver");
        }

        String op = "";
        if (versionNode.hasAttr("op")) {
            op = versionNode.attr("op");
        }

        // Both ver and op must be present; otherwise the check ends with no update.
        if (TextUtils.isEmpty(version) || TextUtils.isEmpty(op)) {
            return "";
        }

        // With installed code 21001, a ver of 21001 or lower returns empty, while 21003 goes on.
        int targetVersionCode = Integer.valueOf(version);

        if (targetVersionCode <= getVersionCode()) {
            return "";
        }

        updateType = Integer.valueOf(op);

        // An optional update that crosses a thousands boundary becomes forced: op 0 with ver 22000
        // against 21001 sets updateType to 1.
        if (updateType != 1) {
            if (isVersionNewer(targetVersionCode, getVersionCode())) {
                updateType = 1;
            }
        }

        String url = "";
        if (versionNode.hasAttr("url")) {
            url = versionNode.attr("url");
        }

        if (!TextUtils.isEmpty(url)) {
            // Reset even when name is absent, leaving an empty name that resolveApkFile rejects,
            // so the download ends before connecting.
            apkFileName = "";

            if (versionNode.hasAttr("name")) {
                apkFileName = versionNode.attr("name");
            }
        }

        return url;
    }

    /**
     * Runs only while external storage is mounted, writing to a download folder under it in 1 KiB
     * chunks. Each chunk posts progress as a percentage of the content length: 50000 of 200000
     * bytes posts 25. End of stream posts the install request; a cancel exits the loop without it.
     */
    private class DownloadThread extends Thread {

        @Override
        public void run() {

            try {
                if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
                    String sdpath = Environment.getExternalStorageDirectory() + File.separator;
                    downloadDir = sdpath + "download";
                    File apkFile = resolveApkFile();
                    if (apkFile == null) {
                        return;
                    }
                    URL url = new URL(downloadUrl);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.connect();

                    int length = con.getContentLength();
                    InputStream is = con.getInputStream();
                    File file = new File(downloadDir);
                    if (!file.exists()) {
                        // mkdir creates only the last level, relying on the storage root already
                        // existing.
                        file.mkdir();
                    }

                    if (apkFile.exists()) {
                        // An older copy is removed so the new download does not mix with its
                        // bytes.
                        apkFile.delete();
                    }
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    int count = 0;
                    byte buf[] = new byte[1024];

                    do {
                        int numread = is.read(buf);
                        if (numread <= 0) {
                            messageHandler.sendEmptyMessage(2);
                            break;
                        }
                        count += numread;
                        int progress = (int) (((float) count / length) * 100);
                        Message msg = messageHandler.obtainMessage(1);
                        msg.arg1 = progress;
                        messageHandler.sendMessage(msg);
                        fos.write(buf, 0, numread);
                    } while (!cancelled);
                    fos.flush();
                    fos.close();
                    is.close();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }
}
