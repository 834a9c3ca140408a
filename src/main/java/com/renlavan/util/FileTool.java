/*
 * Static file helpers: recursive deletion of a file or directory tree, reading an asset or any
 * stream into one string, and decoding a bitmap from a local path. initAssets builds on getString.
 * None of the methods throw; failures are printed and become null or partial results.
 */
package com.renlavan.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * 文件处理类.
 */

public class FileTool {
    /**
     * 文件删除接口.
     */
    public static void deleteFile(File file) {
        // A path that does not exist is left alone.
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                // Children are deleted first, depth first, because File.delete on a directory only
                // succeeds once it is empty.
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            // For a directory this removes it once it is emptied; for a plain file it repeats the
            // delete above.
            file.delete();
        }
    }

    /**
     * 解析Assets资源文件.
     *
     * @return 字符串内容 .
     */
    public static String initAssets(Context context, String fileName) {
        // Returns null when the asset cannot be opened.
        AssetManager assetManage = context.getAssets();
        InputStream inputStream = null;
        String result = null;
        try {
            inputStream = assetManage.open(fileName);
            result = getString(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * 字节流转字符串.
     *
     * @param inputStream 字节流.
     * @return 字符串.
     */
    public static String getString(InputStream inputStream) {
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        try {
            // readLine strips each line ending and a "\n" is appended back, so endings are
            // normalised and the result always ends in one: "a\r\nb" reads as "a\nb\n". An empty
            // stream yields "".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * 读取本地图片来源.
     *
     * @return 读取的图片.
     */
    public static Bitmap getLoacalBitmap(String url) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(url);
            // decodeStream gives null for bytes that are not a decodable image; a missing file
            // also gives null through the catch.
            return BitmapFactory.decodeStream(fis);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The stream is closed on every path, including after the successful return above.
            if (null != fis) {
                try {
                    fis.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

}
