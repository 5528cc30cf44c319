/*
 * Caches downloaded images as files under the app cache folder, each named by the MD5 hex of its
 * URL. getBitmapByURL downloads and decodes an image and writes the raw bytes to the cache only if
 * decoding succeeds; getImageByURL later decodes that file without using the network. The folder
 * is fixed, in a static field, the first time any context is passed in, and clearAllImages relies
 * on it, so clearing before any lookup deletes nothing.
 */
package com.telvolio.yysfc.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 网络图片的本地文件缓存 (cacheDir/images/url的md5)
 */
public class ImageStoreManager {
    private static final String TAG = "ImageStoreManager";

    private static ImageStoreManager instance;
    // 缓存目录, 第一次带Context调用时记下, clearAllImages 用它
    private static File imageDir;

    /**
     * The constructor is public, so other instances can exist besides the singleton; they all
     * share the static folder.
     */
    public ImageStoreManager() {
    }

    public static synchronized ImageStoreManager getInstance() {
        if (instance == null) {
            instance = new ImageStoreManager();
        }
        return instance;
    }

    /**
     * 读取缓存的图片, 没有时返回null
     */
    public Bitmap getImageByURL(String url, Context context) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Only an existing file is decoded; a file that cannot be decoded also yields null.
        File file = cacheFile(url, context);
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * 下载图片并缓存, 失败返回null
     */
    public Bitmap getBitmapByURL(String url, Context context) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            // The whole body is buffered in memory so the same bytes can be both decoded and
            // saved, keeping the cached file identical to what was downloaded.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    bytes.write(buf, 0, len);
                }
            } finally {
                in.close();
            }
            byte[] data = bytes.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Bytes that do not decode are not cached, so a later getImageByURL for that URL still
            // misses.
            if (bitmap != null) {
                File file = cacheFile(url, context);
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            }
            return bitmap;
        } catch (IOException e) {
            Log.e(TAG, "load image failed: " + url, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 删除缓存的图片
     */
    public void clearAllImages() {
        File dir = imageDir;
        if (dir == null) {
            return;
        }
        // listFiles gives null when the folder does not exist yet; the folder itself is kept.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    private static File cacheFile(String url, Context context) {
        if (imageDir == null) {
            imageDir = new File(context.getCacheDir(), "images");
        }
        return new File(imageDir, md5(url));
    }

    private static String md5(String s) {
        try {
            // Example: the 16 digest bytes become 32 lowercase hex characters; b & 0xff maps
            // negative bytes to 0-255 before formatting.
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // The fallback name is the decimal hash code of the string, which can be negative.
            return String.valueOf(s.hashCode());
        }
    }
}
