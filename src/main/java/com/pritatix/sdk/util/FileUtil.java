/*
 * Saves, loads and deletes whole UTF-8 text files in a pritatix folder under external storage; the
 * tests keep cached report events in one of these files.
 */
package com.pritatix.sdk.util;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 外部存储 pritatix 目录下的文件读写（UTF-8）
 */
public class FileUtil {
    private static File getPritatixFile(String fileName) {
        return new File(new File(Environment.getExternalStorageDirectory(), "pritatix"), fileName);
    }

    public static void saveData(String data, String fileName) {
        try {
            File file = getPritatixFile(fileName);
            // Creates the folder on first save; Files.write then replaces any earlier content
            // rather than appending to it.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String loadData(String fileName) {
        try {
            File file = getPritatixFile(fileName);
            // A missing file and a read error both give an empty string, so callers cannot tell
            // either from an empty file.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void deletePritatixFile(String fileName) {
        getPritatixFile(fileName).delete();
    }
}
