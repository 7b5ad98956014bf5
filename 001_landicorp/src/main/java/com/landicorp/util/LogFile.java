/*
 * Appends text lines or raw bytes to files in the LogOfSwipJar folder at the root of external
 * storage, and reads such a file back whole. The shorter overloads fill in a default file name or
 * a timestamp key, then delegate to the three-argument text or byte writer. Every I/O failure is
 * swallowed, so callers get no error signal.
 */
package com.landicorp.util;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/*
 *@Description:可动态库可使用该函数查看运行过程中的log
 * 其中已提供用日期做为log标签或名称的写入和读写方法
 * 如需自行添加其他的直接调用@see writeLog(String fileName,String key,String string)和
 * @see readLog(String fileName)即可
 */
public class LogFile {

    private static String logFolder = new String("LogOfSwipJar");

    //以当前日期时间作为日志标签
    public static void writeLog(String string) {
        Date cur = new Date();
        // The locale-formatted current date and time becomes the bracketed key, and the line goes
        // to StringLog.txt.
        writeLog(cur.toLocaleString(), string);
    }

    public static void writeLog(String key, String string) {
        writeLog("StringLog.txt", key, string);
    }

    public static void writeLog(String fileName, String key, String string) {
        File diretory = Environment.getExternalStorageDirectory();
        File logfile = new File(diretory.getPath() + File.separator
                + logFolder);
        File logfile1 = new File(diretory.getPath() + File.separator
                + logFolder + File.separator + fileName);
        // The empty file is pre-created only when the folder itself is missing; otherwise the
        // FileWriter opened in append mode below creates the file on its first write.
        if (!logfile.exists()) {
            logfile.mkdirs();
            try {
                logfile1.createNewFile();
            } catch (IOException e) {
            }
        }

        try {
            FileWriter dataOutputStream = new FileWriter(logfile1, true);
            // Each entry is one line of the form "[key] : text" ending in CRLF.
            dataOutputStream.write("[" + key + "] : " + string + "\r\n");
            dataOutputStream.close();
        } catch (IOException e) {
        }
    }

    public static void writeLog(byte[] data) {
        Date cur = new Date();
        // Date.getMonth is zero-based and getDay is the day of the week, and they are joined
        // without separators: month 2, weekday 3, hour 14 gives "byteLog2314".
        LogFile.writeLog("byteLog" + cur.getMonth() + cur.getDay()
                + cur.getHours(), data, true);
    }

    public static void writeLog(String fileName, byte[] data) {
        LogFile.writeLog(fileName, data, true);
    }

    public static void writeLog(String fileName, byte[] data, boolean applend) {
        File diretory = Environment.getExternalStorageDirectory();
        File logfile = new File(diretory.getPath() + File.separator
                + logFolder);
        File logfile1 = new File(diretory.getPath() + File.separator
                + logFolder + File.separator + fileName);
        if (!logfile.exists()) {
            logfile.mkdirs();
            try {
                logfile1.createNewFile();
            } catch (IOException e) {
            }
        }

        try {
            // applend is passed to FileOutputStream as its append flag, so false overwrites the
            // file from the start.
            DataOutputStream dataOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(logfile1, applend)));
            dataOutputStream.write(data);
            dataOutputStream.close();
        } catch (Exception e) {
        }
    }

    public static byte[] readLog(String fileName) {
        File diretory = Environment.getExternalStorageDirectory();
        File logfile = new File(diretory.getPath() + File.separator
                + logFolder + File.separator + fileName);
        if (logfile.exists()) {
            FileInputStream inStream = null;
            try {
                inStream = new FileInputStream(logfile);
                // The buffer is sized from the file length and filled by one read; null comes back
                // when the file is absent or when opening or reading throws.
                byte[] data = new byte[(int) logfile.length()];
                inStream.read(data);
                inStream.close();
                return data;
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
        }
        return null;
    }
}
