/*
 * Downloads a picture into a Bitmap, and saves a Bitmap as a JPEG in a named folder under the
 * shared Pictures directory. Both methods return null on failure, so a failed download passed on
 * to saveImageToPhotos comes out as null.
 */
package com.renlavan.gaodanyi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * 下载图片并保存到系统相册.
 */
public class SaveImage {
    public static Bitmap returnBitMap(String url) {
        // Blocks the calling thread for the whole download. BitmapFactory.decodeStream gives null
        // when the body is not an image.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Uri saveImageToPhotos(Context context, String folder, Bitmap bitmap, boolean scan) {
        if (bitmap == null) {
            return null;
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
        // The result of mkdirs is not checked. If the folder cannot be made, opening the file
        // throws and the method returns null.
        dir.mkdirs();
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Uri uri = Uri.fromFile(file);
        if (scan) {
            // Asks the media scanner to index the new file so gallery apps list it.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        }
        return uri;
    }
}
