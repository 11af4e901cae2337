/*
 * Deletes old pictures under Pictures/.ixvovia on shared storage. Top-level files there are
 * deleted outright, and each subdirectory is deleted with its contents when its name does not
 * parse as a yyyy-MM-dd date or that date is more than DAYS_TO_KEEP_FILES whole days old.
 */
package com.ixvovia.mobile.app.warehouse.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class IxvoviaDirectoryManager {
    public final static String IXVOVIA_DIR = "/.ixvovia";
    /**
     * Static and changed by deleteOldPictures(int), so a nonzero value persists for later calls;
     * it defaults to 1.
     */
    private static int DAYS_TO_KEEP_FILES = 1;

    /**
     * Truncates toward zero: a 47-hour gap gives 1 day, and a d1 later than d2 gives zero or a
     * negative count.
     */
    public static long getDifferenceDays(Date d1, Date d2) {
        long diff = d2.getTime() - d1.getTime();
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }

    /**
     * Works depth first, so a directory is already empty when its own delete runs.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    public static boolean isDirectoryToBeDeleted(File directory) {
        String name = directory.getName();
        try {
            // The name is parsed at local midnight, so with the default of 1 a folder named for
            // yesterday is kept, since its gap is 1, and one from two days back is deleted.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date directoryDate = sdf.parse(name);
            Date today = Calendar.getInstance().getTime();
            long differenceDays = getDifferenceDays(directoryDate, today);
            if (differenceDays > DAYS_TO_KEEP_FILES)
                return true;
        } catch (ParseException e) {
            return true;

        }
        return false;
    }

    public static void deleteOldPictures(String dir) {
        File directory = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + dir);
        File[] files = directory.listFiles();
        // listFiles returns null when the folder is missing or unreadable, and then nothing is
        // deleted.
        if (files != null)
            for (File file : files) {
                if (file.isDirectory()) {
                    if (isDirectoryToBeDeleted(file)) {
                        deleteRecursive(file);
                        Log.d("Deleted", "Directory: " + file.getName());
                    }
                } else if (file.exists() && file.delete())
                    Log.d("Deleted", "FileName: " + file.getName());

            }
    }

    public static void deleteOldPictures(int daysToKeepFiles) {
        // A value of 0 keeps the current retention instead of setting it, so deleteOldPictures(0)
        // with the default deletes folders older than one day.
        if (daysToKeepFiles != 0)
            DAYS_TO_KEEP_FILES = daysToKeepFiles;
        deleteOldPictures(IXVOVIA_DIR);
    }
}
