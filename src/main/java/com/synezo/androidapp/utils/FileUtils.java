/*
 * Builds paths under the app's external files directory and moves prototype content through them.
 * unpackZip extracts a downloaded archive into an "unpacked" folder next to it, and moveDirFromTmp
 * renames that folder to the prototype's id or token folder, first deleting whatever was there.
 * delete removes whole trees and clears destinations before each move. The path helpers only build
 * File objects and create no folders.
 */
package com.synezo.androidapp.utils;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Where the app keeps its files on external storage: downloads and image buffers in "tmp",
 * decoded pictures and icons in "images", each prototype in "prototypes/<id>" and each prototype
 * opened by token in "tokens/<token>".
 */
public class FileUtils {

    private static final String TEMP_DIR = "tmp";
    private static final String IMAGES_DIR = "images";
    private static final String PROTOTYPES_DIR = "prototypes";
    private static final String TOKENS_DIR = "tokens";
    private static final String UNPACKED_DIR = "unpacked";

    public static boolean isExternalStorageWritable() {
        // This is true only for MEDIA_MOUNTED; a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static File getStorageDir(Context context, String name) {
        return new File(context.getExternalFilesDir(null), name);
    }

    public static File getTempStorageDir(Context context) {
        return getStorageDir(context, TEMP_DIR);
    }

    public static File getImageStorageDir(Context context) {
        return getStorageDir(context, IMAGES_DIR);
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Children go first because File.delete fails on a non-empty folder. The result reflects
        // only the top file.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    public static String getUserImageFileName(long userID) {
        // The name has no extension; for example, user 42 gives "user_42".
        return "user_" + userID;
    }

    public static String getPrototypeImageFileName(long prototypeID) {
        return "prototype_" + prototypeID;
    }

    public static String getPrototypeFolderPath(Context context, long prototypeID) {
        // For example, id 7 gives "<external files>/prototypes/7".
        return new File(getStorageDir(context, PROTOTYPES_DIR), Long.toString(prototypeID)).getAbsolutePath();
    }

    public static String getPrototypeFolderPath(Context context, String token) {
        // Token folders sit apart from id folders, so a token and an id with the same text never
        // collide.
        return new File(getStorageDir(context, TOKENS_DIR), token).getAbsolutePath();
    }

    /**
     * Unpacks the zip into a fresh folder beside it. Returns that folder, or null when the zip
     * cannot be read.
     */
    public static File unpackZip(Context context, File zipFile) {
        // For example, "tmp/a.zip" unpacks into "tmp/unpacked". That folder is wiped first, so
        // files left by an earlier unpack don't mix in.
        File dir = new File(zipFile.getParentFile(), UNPACKED_DIR);
        delete(dir);
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zis.getNextEntry()) != null) {
                // Entry names become paths under dir, keeping the archive's tree.
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are created here because a file entry can come without a
                // directory entry before it.
                target.getParentFile().mkdirs();
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
                    int read;
                    // read returns -1 at the end of the current entry, not of the archive, so each
                    // file gets only its own bytes.
                    while ((read = zis.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        } catch (IOException e) {
            // Partly written output is removed, so a failed unpack leaves no folder behind.
            delete(dir);
            return null;
        }
        // An archive with no entries creates nothing, so the folder does not exist and the result
        // is null.
        return dir.isDirectory() ? dir : null;
    }

    public static void moveDirFromTmp(Context context, long prototypeID, File tmpDir) {
        moveDir(tmpDir, new File(getPrototypeFolderPath(context, prototypeID)));
    }

    public static void moveDirFromTmp(Context context, String token, File tmpDir) {
        moveDir(tmpDir, new File(getPrototypeFolderPath(context, token)));
    }

    /** Replaces whatever the destination held with the folder. */
    private static void moveDir(File dir, File destination) {
        // The old destination goes first because renaming onto an existing folder fails. Its
        // parent ("prototypes" or "tokens") may not exist yet, so it is created.
        delete(destination);
        destination.getParentFile().mkdirs();
        dir.renameTo(destination);
    }

    /**
     * Deletes the prototype's folder and its icon.
     */
    public static void deletePrototypeContents(Context context, long prototypeID) {
        delete(new File(getPrototypeFolderPath(context, prototypeID)));
        // The icon lives in the images folder under the prototype's icon name, apart from the
        // prototype folder.
        delete(new File(getImageStorageDir(context), getPrototypeImageFileName(prototypeID)));
    }
}
