/*
 * Downloads a file on the service's worker thread into the public Downloads folder, then opens the
 * package installer on it. startActionDownload puts the URL and file name in the start intent, and
 * onHandleIntent reads them back and streams the body to disk. The install screen opens only after
 * a 200 reply and a complete copy; any failure is logged and no installer appears.
 */
package com.telvolio.yysfc.updata;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台下载新版本apk, 下载完成后打开安装界面
 */
public class DownloadIntentService extends IntentService {
    private static final String TAG = "DownloadIntentService";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_FILE_NAME = "fileName";

    public DownloadIntentService() {
        // The name labels the worker thread; queued intents are handled one at a time.
        super("DownloadIntentService");
    }

    public static void startActionDownload(Context context, String url, String fileName) {
        Intent intent = new Intent(context, DownloadIntentService.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra(EXTRA_URL);
        String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
        HttpURLConnection conn = null;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // If the folder is still missing after this, the FileOutputStream below throws and the
            // catch logs it.
            dir.mkdirs();
            File file = new File(dir, fileName);

            conn = (HttpURLConnection) new URL(url).openConnection();
            // Allows 15 s to connect and 30 s between reads; a stalled read throws and goes to the
            // catch.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Any status other than 200 returns here before the file is opened, so an existing
            // file with the same name is left as it was.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "download failed, http " + conn.getResponseCode() + " " + url);
                return;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            // Both streams are closed even if a read or write fails, the output first; the
            // exception then reaches the outer catch.
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
                in.close();
            }

            // 打开安装界面
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(install);
        } catch (Exception e) {
            Log.e(TAG, "download failed: " + url, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
