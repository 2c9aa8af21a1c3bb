package util;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files of a run in the app's private directories: images and the 3D scan in "imageDir",
 * recordings in "vidDir" (the directories BaseEkycActivity clears). The SDK runs inside the host
 * app, so the absolute paths handed back in the result Intent are readable by the host.
 */
public class ImageStore {

    /** imageDir/name.jpg */
    public static String getImagePath(Context context, String name) {
        return getFilePath(context, name, "jpg");
    }

    /** imageDir/name.extension */
    public static String getFilePath(Context context, String name, String extension) {
        File directory = new ContextWrapper(context).getDir("imageDir", Context.MODE_PRIVATE);
        return new File(directory, name + "." + extension).getAbsolutePath();
    }

    /** vidDir/fileName */
    public static String getVideoPath(Context context, String fileName) {
        File directory = new ContextWrapper(context).getDir("vidDir", Context.MODE_PRIVATE);
        return new File(directory, fileName).getAbsolutePath();
    }

    /** Saves the bitmap as imageDir/name.jpg and returns that path. */
    public static String saveImage(Context context, Bitmap bitmap, String name) {
        String path = getImagePath(context, name);
        saveBitmap(context, path, bitmap);
        return path;
    }

    /** Writes the bitmap as a JPEG at path; a failed write is logged. */
    public static void saveBitmap(Context context, String path, Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (IOException e) {
            Log.d("ImageSavingUtils", "Unable to save " + path + ": " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Deletes what the directory holds, sub-directories included; the directory stays. */
    public static void clearDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) clearDirectory(file);
            if (!file.delete()) {
                Log.d("ImageSavingUtils", "Unable to delete " + file.getAbsolutePath());
            }
        }
    }
}
