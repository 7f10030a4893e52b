/*
 * onStartCommand shows a toast, copies the static address and starts a worker thread that calls
 * download. The result is posted back to the main looper. There it either launches the package
 * installer on the saved file or shows a failure toast, and stops the service in both cases. The
 * network work stays off the main thread, where Android does not allow it. START_NOT_STICKY means
 * the system does not recreate the service if it is killed mid-download.
 */
package com.renrivia.guguche_pe.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version's apk, offers it for install and stops. MainActivity passes the
 * address through the constructor before it starts the service, so it is kept in a static field
 * for the instance that the system creates.
 */
public class UpdateService extends Service {

    /**
     * Shared by all instances: written by the three-argument constructor and read once per start
     * command.
     */
    private static String downloadUrl = "";

    public UpdateService() {
    }

    /**
     * Of the three arguments only url is used, and building this object does not start the
     * service.
     */
    public UpdateService(int icon, String url, Context context) {
        downloadUrl = url;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Toast.makeText(this, "正在下载新版本", Toast.LENGTH_SHORT).show();
        // Copied into a final local so the worker thread uses the address as it was when the
        // command started.
        final String url = downloadUrl;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File apk = download(url);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (apk != null) {
                            Intent install = new Intent(Intent.ACTION_VIEW);
                            install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                            // Starting an activity from a service needs a new task, since a
                            // service has no task of its own.
                            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(install);
                        } else {
                            Toast.makeText(UpdateService.this, "下载失败，请稍后再试", Toast.LENGTH_SHORT).show();
                        }
                        // Reached after both outcomes, so the service ends once the attempt is
                        // finished.
                        stopSelf();
                    }
                });
            }
        }, "UpdateService_Thread").start();
        return START_NOT_STICKY;
    }

    /**
     * Saves the file at url into the app's external files (or else its cache) folder; null when
     * the download fails.
     */
    private File download(String url) {
        // getExternalFilesDir returns null when shared storage is unavailable, hence the fallback
        // to the internal cache.
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = getCacheDir();
        }
        // The name is fixed, so each download overwrites the previous apk.
        File apk = new File(dir, "update.apk");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Any status other than 200 leaves no file written and returns null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // The folder is created only once the response is known to be OK.
            dir.mkdirs();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(apk);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
                in.close();
            }
            return apk;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
