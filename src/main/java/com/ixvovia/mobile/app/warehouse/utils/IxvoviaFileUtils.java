/*
 * Each kind of picture pairs a relative path, made by String.format from one of the patterns with
 * integer ids, with a local folder that puts the external Pictures directory, /.ixvovia/ and the
 * caller's extra segment in front of it. Every relative part ends with a slash, so callers can
 * append a file name directly. Only the phone picking String variant returns the path as text
 * instead of a File.
 */
package com.ixvovia.mobile.app.warehouse.utils;

import android.os.Environment;

import java.io.File;

/**
 * Builds relative upload paths and matching local folders under Pictures/.ixvovia/<extra>/.
 */
public class IxvoviaFileUtils {

    /**
     * These patterns are public and not final, so reassigning one changes every path built
     * afterwards; %1$d, %2$d and %3$d take the ids by position.
     */
    public static String photo_file_format_events = "pod/scenarios/%1$d/vehicle_results/%2$d/event_types/%3$d/";
    public static String photo_file_format_address = "pod/scenarios/%1$d/address_scenarios/%2$d/";
    public static String photo_file_format_customfields = "pod/scenarios/%1$d/address_scenarios/%2$d/custom_fields/";
    public static String photo_file_format_checklist = "pod/vehicle/%1$d/checklists/";
    public static String photo_file_format_manifest = "pod/vehicle_results/%1$d/manifest/";
    public static String photo_file_format_signature = "users/%1$d/";
    public static String photo_file_format_phone_picking_2 = "pod/item/%1$d/produce/";


    /**
     * For id 42 and extra "x" this gives Pictures/.ixvovia/x/pod/vehicle_results/42/manifest/. The
     * extra segment is the directory whose name deleteOldPictures checks, so it decides retention.
     */
    public static File getLocalImagesDirManifest(int vehicle_result_id, String extra) {

        String photosPath = "/.ixvovia/" + extra + "/"+ getImagesPathManifest(vehicle_result_id);

        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + photosPath);
    }

    public static String getImagesPathManifest(int vehicleResultId) {
        return String.format(photo_file_format_manifest, vehicleResultId);

    }


    /**
     * For vehicle 7 and extra x this gives Pictures/.ixvovia/x/pod/vehicle/7/checklists/ under the
     * external storage root; building the File does not create the folder on disk.
     */
    public static File getLocalImagesDirForChecklists(int vehicleId, String extra) {

        // An extra that is not a yyyy-MM-dd date makes this folder removable by the next cleanup
        // in IxvoviaDirectoryManager, whatever its age.
        String photosPath = "/.ixvovia/" + extra + "/" +getChecklistsImagesPath(vehicleId);

        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + photosPath);
    }


    public static String getChecklistsImagesPath(int vehicleId) {
        return String.format(photo_file_format_checklist, vehicleId);

    }


    /**
     * For user 3 the relative part is users/3/, so signature images sit outside the pod tree.
     */
    public static File getLocalImagesDirSignature(int userId, String extra) {
        String photosPath = "/.ixvovia/" + extra + "/"+ getImagesPathSignature(userId);

        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + photosPath);

    }

    public static String getImagesPathSignature(int userId) {
        return String.format(photo_file_format_signature, userId);

    }



    /**
     * Item 12 maps to pod/item/12/produce/ under the extra folder.
     */
    public static File getLocalImagesDirPhonePicking2(int itemId, String extra) {

        String photosPath = "/.ixvovia/" + extra + "/"+ getImagesPathPhonePicking2(itemId);

        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + photosPath);
    }
    /**
     * Builds the same path as getLocalImagesDirPhonePicking2 but returns it as a String, which
     * keeps the trailing slash that a File path drops.
     */
    public static String getLocalImagesDirPhonePicking2String(int itemId, String extra) {

        String photosPath = "/.ixvovia/" + extra + "/"+ getImagesPathPhonePicking2(itemId);

        return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + photosPath;
    }


    public static String getImagesPathPhonePicking2(int itemId) {
        return String.format(photo_file_format_phone_picking_2, itemId);
    }


}
