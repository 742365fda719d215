/*
 * Downloads one file over HTTP on its own thread and reports progress to the rest of the app by
 * broadcast. run leads to performDownload, which first checks the shared AppInfo entry in
 * CenterDownloadService for a pause request. prepareFile then sends a plain GET to learn the
 * content length and to create or pre-size the local file under the APK directory. A second,
 * ranged GET resumes writing at downloadLength. The byte count, percent, formatted size and
 * finished flag live in fields that sendStatus packs into every broadcast. The loop polls the
 * shared pause status and the service's active flag once per chunk.
 */
package com.zalvobex.launcher.center;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalvobex.launcher.util.BufferedRandomAccessFile;
import com.zalvobex.launcher.util.FileLogger;
import com.zalvobex.launcher.util.StoragePaths;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class DownloadThread extends Thread {
    public static final String TAG = DownloadThread.class.getSimpleName();
    /**
     * Last whole percent broadcast as "Doing", or 100 after success; sent in every broadcast under
     * "formatprogres".
     */
    private int percent;
    /**
     * Stays empty until prepareFile gets a 200 response with an entity.
     */
    private String formatedFileSize = "";
    private final String downloadUrl;
    private final String fileName;
    /**
     * Bytes already on disk. It starts from the constructor value so a download can resume,
     * prepareFile resets it to 0 when the file is missing or the value is not positive, and each
     * written chunk adds to it.
     */
    private long downloadLength;
    private final String appName;
    private final String packageName;
    /**
     * Content length from the probe response. HttpEntity reports a negative value when the length
     * is unknown, and the field stays 0 if the probe is not 200.
     */
    private long fileSize;
    private boolean finished = false;
    private Context context = null;
    /**
     * Assigned only by prepareFile on a 200 response; performDownload writes through it.
     */
    private File cFile;

    public DownloadThread(Context context, String url, String path, String appName, String packageName,
            long downloadedLength) {
        this.context = context;
        this.downloadUrl = url;
        this.appName = appName;
        this.packageName = packageName;
        this.fileName = path;
        this.downloadLength = downloadedLength;
        FileLogger.logError("t", "DownloadThread mAppName=" + this.appName + " mPackageName=" + packageName
                + " mDownloadLength=" + this.downloadLength);
    }

    private void startDownload() {
        performDownload();
    }

    /**
     * Picks the unit by comparing against growing powers of 1024. Example: 1536 is not below 1024
     * but is below 1048576, so it returns "1.50 KB". 3145728 falls through to the MB branch and
     * becomes "3.00 MB". String.format uses the default locale, so the decimal separator can vary.
     */
    public String formatSize(float fileSize) {
        float kSize = (float) 1024.0;
        if (fileSize < kSize) {

            // The cast drops any fraction, so 1023.9 prints as "1023 B".
            return String.format("%d B", (int) fileSize);

        }
        kSize *= 1024;// 1M
        if (fileSize < kSize) {

            return String.format("%.2f KB", fileSize / 1024);

        }
        kSize *= 1024;// 1G
        if (fileSize < kSize) {

            // kSize is 1 GB here, so kSize / 1024 divides by 1 MB.
            return String.format("%.2f MB", fileSize / (kSize / 1024));

        }
        return String.format("%.2f GB", fileSize / kSize);// more than one G
    }

    /**
     * Read timeout 30 s and connect timeout 15 s. Each call builds a new client, and each caller
     * shuts down its own client's connection manager in a finally block.
     */
    public HttpClient createHttpClient() {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(httpParams, 30000);
        HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
        return new DefaultHttpClient(httpParams);
    }

    public HttpGet createRequest(String requestUrl) {
        HttpGet httpRequest = new HttpGet(requestUrl);
        httpRequest.setHeader(
                "Accept",
                "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, "
                        + "application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, "
                        + "application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
        httpRequest.setHeader("Accept-Language", "zh-CN");
        httpRequest.setHeader("Referer", requestUrl);
        httpRequest.setHeader("Charset", HTTP.UTF_8);
        // userAgent
        String ua = "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; "
                + ".NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)";
        httpRequest.setHeader("User-Agent", ua);
        httpRequest.setHeader("Connection", "Keep-Alive");

        return httpRequest;
    }

    /**
     * Same headers as the single-argument overload, plus an optional byte range.
     */
    public HttpGet createRequest(String requestUrl, long start, long end) {
        HttpGet httpRequest = new HttpGet(requestUrl);
        httpRequest.setHeader(
                "Accept",
                "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, "
                        + "application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, "
                        + "application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
        httpRequest.setHeader("Accept-Language", "zh-CN");
        httpRequest.setHeader("Referer", requestUrl);
        httpRequest.setHeader("Charset", HTTP.UTF_8);
        // The Range header is added only when neither bound is -1. Example: start 4096, end 10000
        // gives "bytes=4096-10000". An unknown fileSize of -1 sends no range, so the server would
        // answer 200, which performDownload rejects.
        if (start != -1 && end != -1) {
            httpRequest.setHeader("Range", "bytes=" + start + "-" + end);
        }
        // userAgent
        String ua = "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; "
                + ".NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)";
        httpRequest.setHeader("User-Agent", ua);

        httpRequest.setHeader("Connection", "Keep-Alive");

        return httpRequest;
    }

    /**
     * Synchronized so the fields read here come from one thread at a time. Callers pass -1 as
     * progress for the Error and Paused paths and 100 for Finished.
     */
    public synchronized void sendStatus(int progress, String status) {
        Intent downloadIntent = new Intent("com.demo.contentmanager.downloadstatus");
        Bundle bundle = new Bundle();
        bundle.putString("appname", this.appName);
        bundle.putString("packagename", this.packageName);
        bundle.putInt("progress", progress);
        bundle.putInt("formatprogres", this.percent);
        bundle.putString("formatsize", this.formatedFileSize);
        // A zero length is only logged; the broadcast is still sent.
        if (this.downloadLength == 0) {
            FileLogger.logError("thread", "sendMessage mDownloadLength == 0");
        }
        bundle.putLong("downloadlength", this.downloadLength);
        bundle.putString("status", status);
        bundle.putBoolean("downloadfinish", this.finished);
        downloadIntent.putExtras(bundle);
        context.sendBroadcast(downloadIntent);
    }

    public HttpGet getRequest(String requestUrl, long startSize, long realFileSize) {
        return createRequest(requestUrl, startSize, realFileSize);
    }

    /**
     * The probe response is used only for its status and length, and its body is discarded in the
     * finally block. An existing file is kept for resuming only when downloadLength is positive.
     * Otherwise the file is deleted and started again from zero.
     */
    public void prepareFile() {
        HttpClient client = null;
        HttpResponse httpResponse = null;
        HttpEntity entity = null;
        HttpGet getRequest = null;
        try {
            client = createHttpClient();
            getRequest = createRequest(downloadUrl);
            httpResponse = client.execute(getRequest);
            entity = httpResponse.getEntity();
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode() && entity != null) {
                // May be -1 when the server sends no length, in which case setLength below is
                // skipped.
                this.fileSize = entity.getContentLength();// get the size
                this.formatedFileSize = formatSize(this.fileSize);
                String path = StoragePaths.getApkDir().getPath();
                this.cFile = new File(path,this.fileName);
                if (cFile.exists()) {
                    if (this.downloadLength <= 0) {
                        this.downloadLength = 0;
                        cFile.delete();
                        this.cFile = new File(path,this.fileName);
                    }
                } else {
                    this.downloadLength = 0;
                }
                // Opening in "rw" mode creates the file if needed. Pre-sizing it to fileSize lets
                // the later seek to the resume offset land inside the file.
                try (RandomAccessFile raf = new RandomAccessFile(cFile, "rw")) {
                    if (this.fileSize > 0) {
                        raf.setLength(this.fileSize);
                    }
                }
            }
        } catch (Throwable t) {
            // the failure reaches the caller unchanged, without a throws clause
            throw DownloadThread.<RuntimeException>sneakyThrow(t);
        } finally {
            // Cleanup runs whether or not the probe succeeded. It shuts down the client, discards
            // the body and then aborts the request. An IOException while consuming is ignored.
            if (client != null)
                client.getConnectionManager().shutdown();
            if (entity != null)
                try {
                    entity.consumeContent();
                } catch (IOException e) {
                }
            if (getRequest != null)
                getRequest.abort();
        }
    }

    /**
     * CenterDownloadService.appLinkedMap must already hold an entry for appName; only a missing
     * package entry is handled below. The order is pause check, probe, ranged GET, chunk loop,
     * length check, cleanup, then the Finished broadcast.
     */
    public void performDownload() {
        FileLogger.logInfo(TAG, "DownloadThread:mPackageName:mPackageName:" + this.packageName);
        AppInfo currentContent = CenterDownloadService.appLinkedMap.get(appName).entityMap.get(packageName);
        if (currentContent == null) {
            FileLogger.logError(TAG, "DownloadThread:currentContent == null,error");
            sendStatus(-1, "Error");
            return;
        } else {
            // A pause requested before the start resets the status to NOTSTARTED so the item can
            // be restarted, and broadcasts Paused without any network access.
            if (currentContent.getDownloadStatus() == AppInfo.DOWLOADSTATUS_ISPAUSED) {
                FileLogger.logError(TAG, "DownloadThread:currentContent:mPackageName:mPackageName:"
                        + this.packageName + " paused");
                currentContent.setDownloadStatus(AppInfo.DOWLOADSTATUS_NOTSTARTED);
                sendStatus(-1, "Paused");
                FileLogger.logError("thread", getName() + " is dealhttp code sendMessage(-1,Paused)");
                return;
            }
            FileLogger.logInfo(TAG, "DownloadThread:mPackageName:mPackageName:"
                    + this.packageName
                    + AppInfo.describeDownloadStatus(currentContent.getDownloadStatus()));
            currentContent.setDownloadStatus(AppInfo.DOWLOADSTATUS_ISDOWNLOADING);
        }
        HttpClient client = null;
        HttpResponse httpResponse = null;
        HttpEntity entity = null;
        InputStream inputStream = null;
        BufferedInputStream bis = null;
        HttpGet getRequest = null;
        BufferedRandomAccessFile accessFile = null;
        try {
            // Read downloadLength only after prepareFile, because prepareFile may reset it to 0.
            prepareFile();
            long beforeDownloadLength = this.downloadLength;
            FileLogger.logError("thread", "beforeDownloadLength " + packageName);
            FileLogger.logError("thread", "beforeDownloadLength " + this.downloadLength);
            client = createHttpClient();
            getRequest = getRequest(downloadUrl, beforeDownloadLength, this.fileSize);
            httpResponse = client.execute(getRequest);
            entity = httpResponse.getEntity();
            // Only 206 Partial Content is accepted. A full 200 response is treated as a connection
            // failure and ends in the Error broadcast.
            if (HttpStatus.SC_PARTIAL_CONTENT != httpResponse.getStatusLine()
                    .getStatusCode() || entity == null) {
                throw new RuntimeException(getName() + " can not connect server ");
            }
            currentContent.setFormattedSize(this.formatedFileSize);
            inputStream = entity.getContent();
            bis = new BufferedInputStream(inputStream);
            byte[] buffer = new byte[1024 * 8];
            int read;
            accessFile = new BufferedRandomAccessFile(cFile, "rw", 128);
            // Writing resumes at the byte count already on disk.
            accessFile.seek(beforeDownloadLength);
            int progress = 0;
            // Because of the short-circuit order, a chunk is read before isServiceActive is
            // checked. If the service has stopped, that chunk is dropped, the loop ends and the
            // length check below fails.
            while ((read = bis.read(buffer, 0, buffer.length)) != -1 && CenterDownloadService.isServiceActive) {
                // A pause mid-download resets the status to NOTSTARTED and returns. The finally
                // block still closes the file, so the bytes written so far stay on disk, and the
                // broadcast downloadLength gives the resume offset.
                if (currentContent.getDownloadStatus() == AppInfo.DOWLOADSTATUS_ISPAUSED) {
                    currentContent.setDownloadStatus(AppInfo.DOWLOADSTATUS_NOTSTARTED);
                    FileLogger.logError("thread", "pause sendBroadcast mDownloadLength = "
                            + this.downloadLength);
                    sendStatus(-1, "Paused");
                    FileLogger.logWarn("thread", getName() + " is dealhttp code sendMessage(-1,Paused-1)");
                    return;
                }
                accessFile.write(buffer, 0, read);
                int lastProgress = progress;
                this.downloadLength = this.downloadLength + read;
                FileLogger.logError("thread", "normal mDownloadLength = " + this.downloadLength);
                // Example: fileSize 200000 and downloadLength 8192 give 819200 / 200000 = 4
                // percent. A fileSize of 0 makes this long division throw ArithmeticException,
                // which the catch turns into an Error broadcast.
                progress = (int) (100 * this.downloadLength / this.fileSize);
                // Broadcasts only when the whole percent rises and stays at most 100, so at most
                // about 100 "Doing" messages are sent. Otherwise progress is held at the last
                // value sent.
                if (progress > lastProgress && progress <= 100) {
                    this.percent = progress;
                    sendStatus(progress, "Doing");
                    FileLogger.logWarn("thread",
                            getName() + " is downing preSize " + progress + " %");

                } else {
                    progress = lastProgress;
                }

            }
            FileLogger.logWarn("thread", getName() + " is downloadsize " + this.downloadLength);
            FileLogger.logWarn("thread", getName() + " is filesize " + this.fileSize);
            // Any shortfall, such as an early end of stream or the service stopping, becomes an
            // Error.
            if (this.downloadLength != this.fileSize) {
                throw new RuntimeException(getName() + " mDownloadLength != this.mRealDownloadLength ");
            }
            this.finished = true;
        } catch (Exception e) {
            this.finished = false;
            sendStatus(-1, "Error");
            FileLogger.logError("thread", getName() + "Apk DownloadThread is dealhttp code sendMessage(-1,Error--3)");
            e.printStackTrace();
        } finally {
            if (client != null)
                client.getConnectionManager().shutdown();
            if (entity != null)
                try {
                    entity.consumeContent();
                } catch (IOException e) {// ignore
                }
            if (getRequest != null)
                getRequest.abort();
            // The nested finally blocks close the file, then the raw stream, then the buffered
            // stream, trying each one even if the one before it failed.
            if (accessFile != null) {
                try {
                    accessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (bis != null) {
                                try {
                                    bis.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                }
            }
        }

        // Reached with finished true only after a complete, length-checked download. The Finished
        // broadcast goes out after the file has been closed.
        if (this.finished) {
            currentContent.setDownloadStatus(AppInfo.DOWLOADSTATUS_ISFINISHED);
            this.percent = 100;
            sendStatus(100, "Finished");
        }
    }

    @Override
    public void run() {
        startDownload();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
