/*
 * Parses scanned QR text into OtPicking items, checks them for duplicates by their complete code,
 * and finds the group a picking belongs to. getOtPicking tries a fixed-length transfer form when
 * asked, and otherwise a dash-separated form and then a pipe-separated form, returning null when
 * none fits. The pipe form is rewritten with dashes, so both forms of one code collide in the
 * duplicate checks.
 */
package com.ixvovia.mobile.app.warehouse.utils;

import com.ixvovia.mobile.app.warehouse.model.OtPicking;
import com.ixvovia.mobile.app.warehouse.model.OtPickingGroup;

import java.util.ArrayList;
import java.util.Collections;

public class OTHelper {

    public static OtPicking getOtPicking(String qrData, boolean isIxvoviaTransferQR) {
        if (isIxvoviaTransferQR) {
            try {
                // The code is the last 12 characters; shorter text makes substring throw, which
                // yields null.
                String code = qrData.substring(qrData.length() - 12);
                return new OtPicking(qrData, null, null, code, "1");
            } catch (Exception ex) {
                return null;
            }
        } else {
            try {
                String[] codeArray = qrData.split("-");
                // Requires exactly four dash parts with a numeric last part, e.g. "A1-S2-123-5"
                // gives address A1, schema S2, code 123 and suffix 5. Any other shape, including a
                // suffix beyond int range, falls through to the pipe parser.
                if (codeArray.length != 4) {
                    throw new Exception();
                }

                String addressCode = codeArray[0];
                String schemaCode = codeArray[1];
                String code = codeArray[2];
                // Validates that the last part is numeric
                Integer.parseInt(codeArray[3]);
                return new OtPicking(qrData, addressCode, schemaCode, code, codeArray[3]);
            } catch (Exception e) {
                return tryGetOTPickingWithPipes(qrData);
            }


        }
    }

    private static OtPicking tryGetOTPickingWithPipes(String qrData) {
        try {
            // Fewer than four parts throws ArrayIndexOutOfBoundsException, caught below as null;
            // "A1|S2|123|5" yields complete code "A1-S2-123-5", the same as the dash form.
            String[] codeArray = qrData.split("\\|");

            String addressCode = codeArray[0];
            String schemaCode = codeArray[1];
            String code = codeArray[2];
            // Validates that the last part is numeric
            Integer.parseInt(codeArray[3]);
            String completeCode = addressCode + "-" + schemaCode + "-" + code + "-" + codeArray[3];

            String postType = codeArray.length > 4 ? codeArray[4] : null;
            // Only a fifth part of "A", in either case, keeps the raw pipe text as qr_data.
            if (postType != null && postType.equalsIgnoreCase("A")) {
                OtPicking otPicking = new OtPicking(completeCode, addressCode, schemaCode, code, codeArray[3]);
                otPicking.setQr_data(qrData);
                return otPicking;
            } else {
                return new OtPicking(completeCode, addressCode, schemaCode, code, codeArray[3]);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean checkIsDuplicated(OtPicking newOtPicking, ArrayList<OtPicking> otPickingList) {
        if (otPickingList.size() == 0) {
            return false;
        }

        for (OtPicking otPicking : otPickingList) {
            if (otPicking.getComplete_code().equals(newOtPicking.getComplete_code())) {
                return true;
            }
        }

        return false;
    }

    public static boolean checkIsDuplicatedInGroups(OtPicking newOtPicking, ArrayList<OtPickingGroup> otPickingGroupList) {
        if (otPickingGroupList.size() == 0) {
            return false;
        }

        for (OtPickingGroup otPickingGroup : otPickingGroupList) {
            for (OtPicking otPicking : otPickingGroup.getOtPickingArrayList()) {
                if (otPicking.getComplete_code().equals(newOtPicking.getComplete_code())) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Matches on the address, schema and code of each group's first picking, ignoring the numeric
     * suffix, and skips empty groups. A matched group is swapped to index 0 of the caller's list,
     * so [g0, g1, g2] with a match on g2 becomes [g2, g1, g0]. count rises for every group, so it
     * stays the true index even past empty ones.
     */
    public static OtPickingGroup getOtPickingGroup(OtPicking otPicking, ArrayList<OtPickingGroup> otPickingGroupList) {
        if (otPickingGroupList.size() == 0) {
            return null;
        }

        int count = 0;
        for (OtPickingGroup otPickingGroup : otPickingGroupList) {
            if (otPickingGroup.getOtPickingArrayList().size() > 0) {
                OtPicking otPickingInspect = otPickingGroup.getOtPickingArrayList().get(0);

                if (otPickingInspect.getAddress_code() != null && otPickingInspect.getAddress_code().equals(otPicking.getAddress_code())) {
                    if (otPickingInspect.getSchema_code() != null && otPickingInspect.getSchema_code().equals(otPicking.getSchema_code())) {
                        if (otPickingInspect.getCode() != null && otPickingInspect.getCode().equals(otPicking.getCode())) {
                            if (count != 0) {
                                Collections.swap(otPickingGroupList, count, 0);
                            }
                            return otPickingGroup;
                        }
                    }
                }
            }
            count++;
        }

        return null;
    }

}
