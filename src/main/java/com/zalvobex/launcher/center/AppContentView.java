/*
 * A vertical LinearLayout that shows one AppDownloadInfo group: a header bar with a title, an
 * action button and an icon, then one row per package, placed in the header's right column. setApp
 * must run before the button, count and service methods, because they all read the app field. The
 * action button's tag holds a state string ("Download", "Cancel", "Pause", "Error", "Install",
 * "Launch"). onButtonClick dispatches on it, and setButtonState rewrites it along with the text
 * and icon. Download progress arrives as Intent extras through updateFromIntent, which updates the
 * matching row and the entries kept in the static CenterDownloadService.appLinkedMap. Installing
 * goes through startInstallTask and then startInstall.
 */
package com.zalvobex.launcher.center;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvobex.launcher.util.DeviceHelper;
import com.zalvobex.launcher.util.DeviceUtils;
import com.zalvobex.launcher.util.CommonUtils;
import com.zalvobex.launcher.util.FileLogger;
import com.zalvobex.launcher.util.StoragePaths;
import com.pep.platform.R;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AppContentView extends LinearLayout {

    private final Context context;
    private final LinearLayout rightLinear;
    private final ImageView updateImage;
    private final Button actionButton;
    private final TextView titleView;
    /**
     * Group shown by this view, assigned only by setApp and null until then; onButtonClick,
     * updateInstallCount, refreshItems, startInstallTask and both service methods read it without
     * a null check.
     */
    private AppDownloadInfo app;
    /**
     * Package name to its inflated row, filled by addAppItem; updateFromIntent and
     * updateInstalledStatus look rows up here and expect the package to have been added first.
     */
    public Map<String, LinearLayout> itemViews;

    /**
     * Theme index handed to ItemStyle for the button text color, the row seek bars and the button
     * icons; set once from the constructor's selectedColor.
     */
    private int colorIndex = 0;
    private UpdateListener updateListener;

    public AppContentView(Context context, AttributeSet attrs, UpdateListener updateListener, int selectedColor) {
        super(context, attrs);
        this.context = context;
        colorIndex = selectedColor;
        this.updateListener = updateListener;

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so no layout params come from the XML root; the params given
        // at addView below apply instead.
        RelativeLayout head = (RelativeLayout) inflater.inflate(R.layout.content_app_bar, null);
        this.rightLinear = (LinearLayout) head.findViewById(R.id.center_app_right_linear);

        addView(head, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        itemViews = new LinkedHashMap<String, LinearLayout>();

        // findViewById searches this view's children, so these lookups find the header's button,
        // icon and title only because the header was added above.
        this.actionButton = (Button) findViewById(R.id.downloadall);
        this.updateImage = (ImageView) findViewById(R.id.center_download_update_image);
        // If the color lookup throws, the trace is printed and the button keeps its default text
        // color; construction carries on.
        try {
            actionButton.setTextColor(ItemStyle.getItemColor(context, selectedColor));
        } catch (Exception e) {
           e.printStackTrace();
        }

        this.titleView = (TextView) findViewById(R.id.head_update_title);

        // A click only forwards to onButtonClick, which decides what to do from the button's
        // current tag.
        this.actionButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onButtonClick();
            }
        });
    }

    /**
     * Returns the external storage path, or null when there is none or, with needWritable set,
     * when it cannot be written.
     */
    public static String getSdCardPath(boolean needWritable) {
        File dir = Environment.getExternalStorageDirectory();
        if (dir == null) {
            return null;
        }

        // With needWritable false, a directory that exists is returned even when it is read-only.
        if (needWritable && !dir.canWrite()) {
            return null;
        }
        return dir.getPath();
    }

    /**
     * Three install routes, tried in order. The first two disable the button and show the
     * installing text. The second stops the external service and then starts it again with the
     * APK's absolute path as an extra. The last hands the file to CommonUtils.installApk and
     * leaves the button unchanged.
     */
    private void startInstall(File file) {
        if(DeviceHelper.isCklBuildCompatible(context)) {
            this.actionButton.setEnabled(false);
            actionButton.setText(R.string.installing);
            DeviceHelper.installApk(context, file);
        } else if (DeviceHelper.isCklToolsReady(context)) {
            this.actionButton.setEnabled(false);
            actionButton.setText(R.string.installing);
            Intent intent = new Intent();
            intent.setPackage("com.zalvobex.tools");
            intent.setAction("com.zalvobex.tools.service");
            context.stopService(intent);
            intent.putExtra("KEY_INSTALL_FILE_PATH", file.getAbsolutePath());
            context.startService(intent);
        } else {
            CommonUtils.installApk(context, file);
        }
    }

    /**
     * True for the three tags from which a download may be started; the same set that
     * onButtonClick's last branch accepts.
     */
    private boolean isDownloadState(String state) {
        return "Download".equals(state) || "Pause".equals(state) || "Error".equals(state);
    }

    /**
     * Each branch compares against a literal, so a null tag matches none of them and the click
     * does nothing.
     */
    public void onButtonClick() {
        if (this.actionButton == null) {
            return;
        }
        String tag = (String) this.actionButton.getTag();
        if ("Install".equals(tag)) {
            // downloadedCount is rebuilt from scratch as the number of packages downloaded (download
            // status 5) whose install status is 12, 13 or 14.
            this.app.downloadedCount = 0;

            // count the entries that are downloaded and still need installing
            Set<String> packageNames = this.app.entityMap.keySet();
            for (String packageName : packageNames) {
                AppInfo appInfo = this.app.entityMap.get(packageName);
                if (((appInfo.getInstallStatus() == AppInfo.INSTALLSTATUS_NORMAL_NEEDUPDATE) || (appInfo.getInstallStatus() == AppInfo.INSTALLSTATUS_FORCE_NEEDUPDATE) ||
                        (appInfo.getInstallStatus() == AppInfo.INSTALLSTATUS_NOTINSTALLED)) &&
                        (appInfo.getDownloadStatus() == AppInfo.DOWLOADSTATUS_ISFINISHED)) {
                    this.app.downloadedCount += 1;
                }

            }
            // startInstallTask installs at most one package per call, the first finished download
            // it finds.
            startInstallTask();
        }
        else if ("Launch".equals(tag))
        {
            // nothing to do
        }
        else if ("Cancel".equals(tag)) {
            // A "Cancel" tag means a download is running: ask the service to stop and show the
            // Pause state.
            stopDownloadService();
            setButtonState("Pause");
        } else if ("Download".equals(tag) || "Pause".equals(tag) || "Error".equals(tag)) {
            // Starting from Download, Pause or Error sends a start command and switches the button
            // to Cancel, so the next click stops the download.
            startDownloadService();
            setButtonState("Cancel");
        }
    }

    /**
     * Bundle getters return null, 0 or false for missing keys, so a sparse intent (like the one
     * built in startInstallTask) still runs through every step. The package named in the extras
     * must already have a row in itemViews.
     */
    public void updateFromIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        String appName = bundle.getString("appname");
        String packagename = bundle.getString("packagename");
        String status = bundle.getString("status");
        long downloadLength = bundle.getLong("downloadlength");
        boolean isFinish = bundle.getBoolean("downloadfinish");
        int progress = bundle.getInt("progress");
        // "formatprogres" carries the whole-number percent shown on the button; "progress" is the
        // bar value.
        int percent = bundle.getInt("formatprogres");
        String size = bundle.getString("formatsize");
        LinearLayout ll = this.itemViews.get(packagename);
        ProgressBar pb = (ProgressBar)ll.findViewById(R.id.progress);
        TextView downloadstatus = (TextView)ll.findViewById(R.id.downloadstatus);
        if (TextUtils.isEmpty(size)) {}
        if ("Finished".equals(status)) {
            downloadstatus.setVisibility(View.VISIBLE);
            downloadstatus.setText(R.string.finished);
        } else if ("Doing".equals(status)) {
            pb.setVisibility(View.VISIBLE);
            pb.setProgress(progress);
            downloadstatus.setVisibility(View.VISIBLE);
            downloadstatus.setText(R.string.downloading);
            // setButtonText changes the text only while the tag is "Cancel", so progress never
            // overwrites the Install or Error labels.
            setButtonText(percent + "%");
        } else if ("Error".equals(status)) {
            pb.setVisibility(View.VISIBLE);
            // A negative progress leaves the bar at its last value.
            if (progress >= 0) {
                pb.setProgress(progress);
            }
            // Failure is shown only once isTaskFinished reports that the retries are used up
            // (count 5 or more) or that the entry is missing; before that the row keeps its
            // current text.
            if (isTaskFinished(appName, packagename)) {
                downloadstatus.setVisibility(View.VISIBLE);
                downloadstatus.setText(R.string.failed);
                setButtonState("Error");
            }
        } else if ("ShowPaused".equals(status)) {
            FileLogger.logInfo("AppContentView", "AppContentView:updateView,appName:packagename:" + packagename + " Paused");
            downloadstatus.setVisibility(View.VISIBLE);
            downloadstatus.setText(R.string.paused);
            pb.setVisibility(View.VISIBLE);
        } else if ("Pending".equals(status)) {
            pb.setVisibility(View.VISIBLE);
            downloadstatus.setVisibility(View.VISIBLE);
            downloadstatus.setText(R.string.pending);
            FileLogger.logInfo("AppContentView", "CONTENT_ITEM_STATUS_PEND  " + pb.getProgress() + " " + percent);
            // With percent 0 the button shows the bar's current value when it is nonzero. Example:
            // bar at 40 gives "40%"; bar at 0 gives "0%".
            if (percent == 0) {
                int current = pb.getProgress();
                if (current == 0) {
                    setButtonText(percent + "%");
                } else {
                    setButtonText(current + "%");
                }
            }
        } else if ("allfinished".equals(status)) {
            pb.setVisibility(View.VISIBLE);
            setButtonState("Install");
            // Marks the group state 5, which setApp maps to Install, and then recounts. The tag is
            // already "Install", so updateInstallCount goes on to start installing.
            AppDownloadInfo info = CenterDownloadService.appLinkedMap.get(appName);
            info.setState(5);
            updateInstallCount();
        } else if ("Paused".equals(status)) {
            downloadstatus.setVisibility(View.VISIBLE);
            downloadstatus.setText(R.string.paused);
        }
        FileLogger.logInfo("t", "appName=" + appName + " packagename=" + packagename + " status=" + status + " downloadlength=" + downloadLength + " isFinish=" + isFinish);
        // Every status ends by copying the length and percent into the shared AppInfo entry, or
        // resetting them when the download finished.
        updateTaskProgress(appName, packagename, downloadLength, percent, isFinish);
    }

    /**
     * Builds one package row, labels it, themes its seek bar, picks the bar visibility and status
     * text, then records the row in itemViews and appends it to the header's right column.
     */
    public void addAppItem(AppInfo appInfo, int number, boolean isNeededDivider) {
        String packagename = appInfo.getPackageName();
        String displayName = appInfo.getDisplayName();
        String size = appInfo.getFormattedSize();
        String ver = appInfo.getLatestVersionName();
        String oldVer = appInfo.getInstalledVersionName();
        int progress = appInfo.getDownloadPercent();
        String icon = appInfo.getIconUrl();
        // A missing installed version is shown as the localized "unknown" string.
        if (TextUtils.isEmpty(oldVer)) {
            oldVer = this.context.getString(R.string.center_item_ver_unknow);
        }
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.content_app_item1, null);
        ImageView im = (ImageView) itemView.findViewById(R.id.status_icon);
        // The icon URL is stored as the ImageView's tag before loading, and loading is skipped
        // when the URL is empty.
        if (!TextUtils.isEmpty(icon)) {
            im.setTag(icon);
            CommonUtils.showImageView(im, icon);
        }
        int height = (int) getResources().getDimension(R.dimen.down_lyheight);
        itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        TextView itemTitleView = (TextView) itemView.findViewById(R.id.packagename);
        TextView descriptionView = (TextView) itemView.findViewById(R.id.newverename);
        TextView downloadingVersionNameView = (TextView) itemView.findViewById(R.id.oldvername);
        itemTitleView.setText(displayName);
        // The version label is built from the latest version name and the size, and the old-version
        // label from the installed version name.
        String newVerName = this.context.getString(R.string.center_item_progress_newver, new Object[]{ver, size});
        String oldVerName = this.context.getString(R.string.center_item_progress_oldver, new Object[]{oldVer});

        descriptionView.setText(newVerName);
        downloadingVersionNameView.setText(oldVerName);

        TextView downloadstatus = (TextView) itemView.findViewById(R.id.downloadstatus);
        // The row's progress view is a CenterSeekBar, themed through ItemStyle with the same color
        // index as the action button.
        SeekBar pb = (CenterSeekBar) itemView.findViewById(R.id.progress);
        pb.setThumb(context.getResources().getDrawable(ItemStyle.getThumbDrawable(this.colorIndex)));
        pb.setProgressDrawable(context.getResources().getDrawable(ItemStyle.getProgressDrawable(this.colorIndex)));
        // Hidden by default; only the branches below make the bar visible.
        pb.setVisibility(View.INVISIBLE);
        int downloadStatus = appInfo.getDownloadStatus();
        if (downloadStatus == AppInfo.DOWLOADSTATUS_ISPENDING) {
            pb.setVisibility(View.VISIBLE);
            downloadstatus.setVisibility(View.VISIBLE);
            downloadstatus.setText(R.string.pending);
        } else if (downloadStatus == AppInfo.DOWLOADSTATUS_ISDOWNLOADING) {
            pb.setVisibility(View.VISIBLE);
            downloadstatus.setVisibility(View.VISIBLE);
            downloadstatus.setText(R.string.downloading);
        } else if (downloadStatus == AppInfo.DOWLOADSTATUS_ISFINISHED) {
            pb.setVisibility(View.INVISIBLE);
            int installStatues = appInfo.getInstallStatus();
            downloadstatus.setVisibility(View.VISIBLE);
            if (installStatues == AppInfo.INSTALLSTATUS_INSTALLED) {
                downloadstatus.setText(R.string.installed);
            } else {
                downloadstatus.setText(R.string.finished);
                pb.setVisibility(View.VISIBLE);
                pb.setProgress(100);
                TextUtils.isEmpty(appInfo.getFormattedSize());
            }
        } else if ((downloadStatus == AppInfo.DOWLOADSTATUS_NOTSTARTED) && (appInfo.getDownloadedSize() > 0L)) {
            pb.setVisibility(View.VISIBLE);
            pb.setProgress(progress);
        } else {
            int currinstallStatus = appInfo.getInstallStatus();

            // The whole if/else chain below hangs off this unbraced check, so a package marked for
            // removal gets no status text and keeps its hidden bar.
            if (currinstallStatus != AppInfo.INSTALLSTATUS_NEEDTOREMOVE)
                if ((currinstallStatus == AppInfo.INSTALLSTATUS_NORMAL_NEEDUPDATE) || (currinstallStatus == AppInfo.INSTALLSTATUS_FORCE_NEEDUPDATE)) {
                    downloadstatus.setVisibility(View.VISIBLE);
                    downloadstatus.setText(R.string.needupdate);
                } else if (currinstallStatus == AppInfo.INSTALLSTATUS_NOTINSTALLED) {
                    downloadstatus.setVisibility(View.VISIBLE);
                    pb.setProgress(0);
                    downloadstatus.setText(R.string.needtodownload);
                } else if (currinstallStatus == AppInfo.INSTALLSTATUS_INSTALLED) {
                    downloadstatus.setVisibility(View.VISIBLE);
                    downloadstatus.setText(R.string.installed);
                    pb.setProgress(100);
                    TextUtils.isEmpty(appInfo.getFormattedSize());
                }
        }
        pb.invalidate();
        // A repeated package name replaces the map entry, but the earlier row stays in the layout.
        this.itemViews.put(packagename, itemView);
        this.rightLinear.addView(itemView);
    }

    /**
     * The icon index is per state: Download 0, Cancel 1, Install 2, Launch 3, Pause 4, Error 5.
     * Any other string is shown as the button text as it stands and leaves the icon at 0. The tag
     * is always replaced and the listener is told on every call, even when the state does not
     * change.
     */
    public synchronized void setButtonState(String state) {
        int txt = -1;
        int icon = 0;
        if ("Install".equals(state)) {
            txt = R.string.install;
            icon = ItemStyle.getDownloadIcon(this.colorIndex, 2);
        } else if ("Download".equals(state)) {
            txt = R.string.download;
            icon = ItemStyle.getDownloadIcon(this.colorIndex, 0);
        } else if ("Cancel".equals(state)) {
            txt = R.string.cancel;
            icon = ItemStyle.getDownloadIcon(this.colorIndex, 1);
        } else if ("Launch".equals(state)) {
            txt = R.string.launch;
            icon = ItemStyle.getDownloadIcon(this.colorIndex, 3);
        } else if ("Pause".equals(state)) {
            txt = R.string.pause;
            icon = ItemStyle.getDownloadIcon(this.colorIndex, 4);
        } else if ("Error".equals(state)) {
            txt = R.string.error;
            icon = ItemStyle.getDownloadIcon(this.colorIndex, 5);
        }
        String oldState = (String) this.actionButton.getTag();
        if (txt == -1)
            this.actionButton.setText(state);
        else {
            this.actionButton.setText(txt);
        }
        this.actionButton.setTag(state);
        if (icon != -1) {
            this.updateImage.setImageResource(icon);
        }

        if (this.updateListener != null)
            this.updateListener.onStateChanged(state);
    }

    /**
     * Works only on the shared map entry for the group and package, and returns quietly if either
     * is absent. A finished download updates the retry count with the not-started status and
     * zeroes the stored size and percent.
     */
    public void updateTaskProgress(String appname, String packagename, long downloadLength, int percent, boolean isFinish) {
        AppDownloadInfo info = CenterDownloadService.appLinkedMap.get(appname);
        if (info == null) {
            return;
        }
        AppInfo item = info.entityMap.get(packagename);
        if (item != null) {
            item.setDownloadedSize(downloadLength);
            item.setDownloadPercent(percent);
            if (isFinish) {
                item.updateRetryCount(AppInfo.DOWLOADSTATUS_NOTSTARTED);
                item.setDownloadedSize(0L);
                item.setDownloadPercent(0);
            }
        }
    }

    /**
     * "Installed" reads the package's installed version from the PackageManager, then updates both
     * the old-version label and the AppInfo. Any other string is shown in the status field as it
     * stands.
     */
    public void updateInstalledStatus(String packagename, String downloadStatus, AppInfo item) {
        LinearLayout ll = this.itemViews.get(packagename);
        TextView downloadstatus = (TextView) ll.findViewById(R.id.downloadstatus);
        TextView oldVersionname = (TextView) ll.findViewById(R.id.oldvername);
        if ("Installed".equals(downloadStatus)) {
            downloadstatus.setText(R.string.installed);
            PackageInfo info = DeviceUtils.getPackageInfo(this.context.getPackageManager(), packagename);
            if (info != null) {
                oldVersionname.setText(this.context.getString(R.string.center_item_progress_oldver, new Object[]{info.versionName}));
                item.setInstalledVersionName(info.versionName);
            }
        } else {
            downloadstatus.setText(downloadStatus);
        }
    }

    /**
     * Returns false only when the group and package both exist and the retry count is under 5.
     * Example: count 4 gives false, count 5 gives true, and a missing entry gives true.
     */
    public boolean isTaskFinished(String appname, String packagename) {
        AppDownloadInfo info = CenterDownloadService.appLinkedMap.get(appname);
        if (info != null) {
            AppInfo item = info.entityMap.get(packagename);
            if ((item != null) && (item.getRetryCount() < 5)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts a download as a click would, but only from Download, Pause or Error; any other tag is
     * ignored.
     */
    public void startDownload() {
        if (this.actionButton == null) {
            return;
        }
        String tag = (String) this.actionButton.getTag();
        if (isDownloadState(tag)) {
            startDownloadService();
            setButtonState("Cancel");
        }
    }

    /**
     * setButtonText and setButtonState both synchronize on this view, so a text update cannot run
     * in the middle of a state change.
     */
    public synchronized void setButtonText(String txt) {
        if (this.actionButton == null) {
            return;
        }
        String tag = (String) this.actionButton.getTag();
        if ("Cancel".equals(tag))
            this.actionButton.setText(txt);
    }

    /**
     * The same recount that an Install click does, run only while the tag is "Install" and always
     * followed by an install attempt.
     */
    public void updateInstallCount() {
        if (this.actionButton == null) {
            return;
        }
        String tag = (String) this.actionButton.getTag();
        if ("Install".equals(tag)) {
            this.app.downloadedCount = 0;
            Set<String> packageNames = this.app.entityMap.keySet();
            for (String packageName : packageNames) {
                AppInfo appInfo = this.app.entityMap.get(packageName);
                if (((appInfo.getInstallStatus() == AppInfo.INSTALLSTATUS_NORMAL_NEEDUPDATE) || (appInfo.getInstallStatus() == AppInfo.INSTALLSTATUS_FORCE_NEEDUPDATE) ||
                        (appInfo.getInstallStatus() == AppInfo.INSTALLSTATUS_NOTINSTALLED)) &&
                        (appInfo.getDownloadStatus() == AppInfo.DOWLOADSTATUS_ISFINISHED)) {
                    this.app.downloadedCount += 1;
                }

            }
            startInstallTask();
        }
    }

    /**
     * Launch hides every row's bar. Cancel writes each package's percent to the button in turn, so
     * the last package visited sets the final text. Install, Download, Pause and Error leave
     * everything unchanged.
     */
    public void refreshItems() {
        if (this.actionButton == null) {
            return;
        }
        String tag = (String) this.actionButton.getTag();
        if ("Install".equals(tag))
            return;
        if ("Launch".equals(tag)) {
            Set<String> packageNames = this.app.entityMap.keySet();
            for (String packageName : packageNames) {
                AppInfo appInfo = this.app.entityMap.get(packageName);
                if (appInfo != null) {
                    LinearLayout view = this.itemViews.get(appInfo.getPackageName());
                    if (view != null) {
                        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress);
                        if (progressBar != null)
                            progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } else if ("Cancel".equals(tag)) {
            Set<String> packageNames = this.app.entityMap.keySet();
            Iterator iterator = packageNames.iterator();

            while (iterator.hasNext()) {
                String packageName = (String) iterator.next();
                AppInfo appInfo = this.app.entityMap.get(packageName);
                if (appInfo != null) {
                    FileLogger.logInfo("AppContentView", "excuUpdateTask getPackgeName:" + appInfo.getPackageName());
                    setButtonText(appInfo.getDownloadPercent() + "%");
                }
            }
        } else if (("Download".equals(tag)) || ("Pause".equals(tag))) {
            return;
        }
        if ("Error".equals(tag)) {
            return;
        }
    }

    /**
     * Finds the first entry whose download is finished and which is not installed or needs an
     * update, handles it, and then stops; the break means one package per call. Writable external
     * storage is required. The APK is looked up under StoragePaths.getApkDir() by the entry's file
     * path.
     */
    public void startInstallTask() {
        Set<String> packageNames = this.app.entityMap.keySet();
        for (String packageName : packageNames) {
            AppInfo appInfo = this.app.entityMap.get(packageName);
            if (((appInfo.getInstallStatus() == AppInfo.INSTALLSTATUS_NORMAL_NEEDUPDATE) || (appInfo.getInstallStatus() == AppInfo.INSTALLSTATUS_FORCE_NEEDUPDATE) ||
                    (appInfo.getInstallStatus() == AppInfo.INSTALLSTATUS_NOTINSTALLED)) &&
                    (appInfo.getDownloadStatus() == AppInfo.DOWLOADSTATUS_ISFINISHED)) {
                String path = getSdCardPath(true);
                if (path != null) {
                    String rootPath = null;
                    try {
                        rootPath = StoragePaths.getApkDir().getPath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // If getApkDir threw, rootPath stays null, and File(null, child) resolves the
                    // relative file path on its own.
                    File file = new File(rootPath, appInfo.getFilePath());
                    if (file.exists()) {
                        // The package about to be installed is recorded in these shared static
                        // fields before the install starts.
                        CenterDownloadService.lastAppName = this.app.getAppName();
                        CenterDownloadService.lastPackageName = appInfo.getPackageName();
                        startInstall(file);
                    } else {
                        // Missing APK: the entry is reset to not started and the group to state 0,
                        // which setApp maps to Download. A synthetic Error intent then refreshes
                        // the row, and because it has no length, percent or finish keys it zeroes
                        // the stored size and percent. Finally the button is set to Download.
                        this.actionButton.setEnabled(true);
                        if (this.updateListener != null) {
                            this.updateListener.onSdCardError(Boolean.valueOf(true));
                        }
                        FileLogger.logInfo("AppContentView", "file not exist");

                        Toast.makeText(this.context, "File:" + appInfo.getFilePath() + " not exists,please download it", Toast.LENGTH_SHORT).show();

                        this.app.downloadedCount = 0;
                        CenterDownloadService.lastAppName = null;
                        CenterDownloadService.lastPackageName = null;
                        appInfo.setDownloadStatus(AppInfo.DOWLOADSTATUS_NOTSTARTED);
                        this.app.setState(0);
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("appname", this.app.getAppName());
                        bundle.putString("packagename", appInfo.getPackageName());
                        bundle.putInt("progress", 0);
                        bundle.putString("status", "Error");

                        intent.putExtras(bundle);
                        updateFromIntent(intent);
                        setButtonState("Download");
                    }
                } else {
                    // No writable storage: the count and the recorded last app and package are
                    // cleared, and the button is enabled again so the user can retry.
                    Toast.makeText(this.context, "SDCard_Error", Toast.LENGTH_SHORT).show();
                    this.actionButton.setEnabled(true);
                    if (this.updateListener != null) {
                        this.updateListener.onSdCardError(Boolean.valueOf(true));
                    }
                    this.app.downloadedCount = 0;
                    CenterDownloadService.lastAppName = null;
                    CenterDownloadService.lastPackageName = null;
                }
                break;
            }
        }
    }

    public void startDownloadService() {
        Intent intent = new Intent();
        intent.setClass(this.context, CenterDownloadService.class);
        intent.putExtra("app_name", this.app.getAppName());
        // Both commands go through startService, so the service receives "start" or "stop" with
        // the group name and acts on it.
        intent.putExtra("download_command", "start");
        this.context.startService(intent);
    }

    public void stopDownloadService() {
        Intent intent = new Intent();
        intent.setClass(this.context, CenterDownloadService.class);
        intent.putExtra("app_name", this.app.getAppName());
        intent.putExtra("download_command", "stop");
        this.context.startService(intent);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * A null group is ignored. The button state comes from the group's state, checked in order: 1
     * or 3 gives Cancel, 5 gives Install, an installed status gives Launch, 0 gives Download, 2
     * gives Pause. Any other value leaves the tag unchanged.
     */
    public void setApp(AppDownloadInfo appDownloadInfo) {
        if (appDownloadInfo == null) {
            return;
        }
        this.app = appDownloadInfo;
        int appState = appDownloadInfo.getState();
        if ((appState == 1) || (appState == 3)) {
            setButtonState("Cancel");
        } else if (appDownloadInfo.getState() == 5) {
            setButtonState("Install");
        } else if (appDownloadInfo.getStatus() == AppInfo.INSTALLSTATUS_INSTALLED) {
            setButtonState("Launch");
        } else if (appDownloadInfo.getState() == 0) {
            setButtonState("Download");
        } else if (appDownloadInfo.getState() == 2) {
            setButtonState("Pause");
        }
        this.titleView.setText(appDownloadInfo.getTitle());
        // number counts every entry, skipped ones included. Example: with 3 entries and 1 skipped,
        // realNumber stops at 2, so every added row gets true.
        int number = appDownloadInfo.entityMap.size();
        int realNumber = 0;
        Set<String> packageNames = appDownloadInfo.entityMap.keySet();
        for (String packageName : packageNames) {
            AppInfo appInfo = appDownloadInfo.entityMap.get(packageName);
            if (appInfo.getInstallStatus() == AppInfo.INSTALLSTATUS_NONEEDTOINSTALL)
                continue;
            realNumber++;
            if (realNumber < number)
                addAppItem(appInfo, realNumber, true);
            else {
                addAppItem(appInfo, realNumber, false);
            }
        }
    }

    /**
     * Replaces the listener passed to the constructor; null turns the callbacks off.
     */
    public void setOnUpdateListener(UpdateListener listener) {
        this.updateListener = listener;
    }

    /**
     * onStateChanged fires on every setButtonState call; onSdCardError is called with true from
     * both failure paths in startInstallTask.
     */
    public static abstract interface UpdateListener {
        public abstract void onStateChanged(String state);

        public abstract void onSdCardError(Boolean error);
    }



}
