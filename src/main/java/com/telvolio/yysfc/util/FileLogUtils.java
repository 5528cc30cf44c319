/*
 * Appends text to a file, creating any missing parent folders; failures are logged rather than
 * thrown.
 */
package com.telvolio.yysfc.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * 把日志追加写到文件
 */
public class FileLogUtils {

    /**
     * Synchronized on the class, so writes from different threads in this process never
     * interleave; no newline is added.
     */
    public static synchronized void appendLog(String fileName, String text) {
        File file = new File(fileName);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Writer writer = null;
        try {
            // true opens the file in append mode, and the charset is named so the bytes do not
            // depend on the platform default.
            writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            writer.write(text);
        } catch (IOException e) {
            Log.e("FileLogUtils", "append log failed: " + fileName, e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e("FileLogUtils", "close failed: " + fileName, e);
                }
            }
        }
    }
}
