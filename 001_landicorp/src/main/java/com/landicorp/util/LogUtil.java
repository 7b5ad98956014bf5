/*
 * Writes text lines and binary buffers into caller-chosen folders, creating each folder on demand
 * through mkdirs. Text entries are appended as "[key] : text" lines. Binary buffers are appended
 * or written from scratch depending on a flag, and short arrays are converted to bytes by
 * StringUtil before taking the byte path. I/O errors are printed or dropped, never thrown.
 */
package com.landicorp.util;

import android.os.Build;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public class LogUtil {

    private static LogUtil instance = null;

    /**
     * Static folder set by the private constructor or by setOutputDir; the writeLog methods take
     * their folder as an argument and do not read it.
     */
    private static File outputDir = null;

    private LogUtil() {
        // The folder name combines the device brand and model, giving one folder per device under
        // external storage.
        String folderName = "CommDebug" + "_" + Build.BRAND + "_" + Build.MODEL;
        File diretory = Environment.getExternalStorageDirectory();
        outputDir = new File(diretory.getPath() + File.separator + folderName);
        if (!outputDir.exists()) {
            outputDir.mkdirs();
            try {
                outputDir.createNewFile();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static public boolean mkdirs(File file) {
        if (file != null) {
            // An existing regular file at the path also triggers mkdirs, which then cannot
            // succeed, so the method reports false.
            if (!file.exists() || !file.isDirectory()) {
                file.mkdirs();
            }
            // Success means the path is a directory afterwards, whether it already existed or was
            // just created.
            if (file.isDirectory()) {
                return true;
            }
        }
        return false;
    }

    static public boolean setOutputDir(String path) {
        File folder = new File(path);
        // outputDir changes only when the folder exists or could be made; on failure the previous
        // folder stays.
        if (mkdirs(folder)) {
            outputDir = folder;
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * @param path   : the directory of the output file
     * @param key    : All the information you need have when you check the file.
     * @param str    : the content what will be output to the file.
     */
    static public void writeLog(String path, String fileName, String key,
                                String str) {
        File folder = new File(path);
        if (mkdirs(folder)) {
            File outputFile = new File(folder.getPath() + File.separator + fileName);

            try {
                // createNewFile has no effect when the file already exists, so the append-mode
                // writer below keeps adding to the same file.
                outputFile.createNewFile();
                try {
                    FileWriter dataOutputStream = new FileWriter(outputFile,
                            true);
                    dataOutputStream.write("[" + key + "] : " + str + "\r\n");
                    dataOutputStream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * @param data: the buffer array will be output
     */
    static public void writeLog(String path, String fileName, short[] data, boolean isNewFile) {
        writeLog(path, fileName, StringUtil.shortArrayToByteArray(data), isNewFile);
    }

    /**
     * @param data: the buffer array will be output
     */
    static public void writeLog(String path, String fileName, byte[] data, boolean isNewFile) {
        File folder = new File(path);
        if (mkdirs(folder)) {
            File outputFile = new File(folder.getPath() + File.separator
                    + fileName);

            try {
                if (!outputFile.exists() || !outputFile.isFile()) {
                    outputFile.createNewFile();
                }
                try {
                    // isNewFile goes to FileOutputStream as its append argument, so true appends
                    // to an existing file and false truncates it.
                    DataOutputStream dataOutputStream = new DataOutputStream(
                            new BufferedOutputStream(new FileOutputStream(
                                    outputFile, isNewFile)));
                    dataOutputStream.write(data);
                    dataOutputStream.close();
                }
                catch (Exception e) {
                }
            }
            catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

}
