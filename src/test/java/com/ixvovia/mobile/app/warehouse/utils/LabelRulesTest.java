/*
 * Checks through Robolectric how OTHelper parses picking labels into OtPicking objects and finds
 * duplicates and groups among scanned ones, and how DataEditing shortens scanner codes.
 */
package com.ixvovia.mobile.app.warehouse.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixvovia.mobile.app.warehouse.CxpBarCode.DataEditing;
import com.ixvovia.mobile.app.warehouse.model.OtPicking;
import com.ixvovia.mobile.app.warehouse.model.OtPickingGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The label rules every scan screen rests on: OTHelper's parsing and grouping, DataEditing's code resizing. */
@RunWith(RobolectricTestRunner.class)
public class LabelRulesTest {

    @Test
    public void dashLabelGivesItsParts() {
        // A dash label splits into address, schema, order code and box units, in that order, and
        // qr_data stays null.
        OtPicking ot = OTHelper.getOtPicking("ADR1-SCH-ORD100-3", false);
        assertEquals("ADR1-SCH-ORD100-3", ot.getComplete_code());
        assertEquals("ADR1", ot.getAddress_code());
        assertEquals("SCH", ot.getSchema_code());
        assertEquals("ORD100", ot.getCode());
        assertEquals("3", ot.getUnits());
        assertNull(ot.getQr_data());
    }

    @Test
    public void pipeLabelIsTurnedIntoTheDashCodeAndKeepsQrOnlyWithA() {
        OtPicking plain = OTHelper.getOtPicking("ADR1|SCH|ORD100|2", false);
        assertEquals("ADR1-SCH-ORD100-2", plain.getComplete_code());
        assertNull(plain.getQr_data());

        // Only a pipe label with a fifth part A keeps its raw text as qr_data; the complete code
        // leaves that part out.
        OtPicking withA = OTHelper.getOtPicking("ADR1|SCH|ORD100|2|A", false);
        assertEquals("ADR1-SCH-ORD100-2", withA.getComplete_code());
        assertEquals("ADR1|SCH|ORD100|2|A", withA.getQr_data());
    }

    @Test
    public void invalidLabelsGiveNull() {
        // A non-numeric units part, a label without separators, and a transfer label shorter than
        // twelve characters all give null.
        assertNull(OTHelper.getOtPicking("ADR1-SCH-ORD100-X", false));
        assertNull(OTHelper.getOtPicking("NOLABEL", false));
        assertNull(OTHelper.getOtPicking("short", true));
    }

    @Test
    public void transferLabelTakesTheLastTwelveCharacters() {
        // With the transfer flag set, the code is the last 12 characters and the complete code is
        // the whole scan.
        OtPicking ot = OTHelper.getOtPicking("XX99123456789012", true);
        assertEquals("123456789012", ot.getCode());
        assertEquals("XX99123456789012", ot.getComplete_code());
    }

    @Test
    public void duplicatesAndGroupsAreFoundByOrder() {
        OtPicking first = OTHelper.getOtPicking("A-S-C1-1", false);
        OtPicking other = OTHelper.getOtPicking("A-S-C2-1", false);
        ArrayList<OtPicking> scanned = new ArrayList<>();
        scanned.add(first);
        // Duplicates are matched by content, since a separately parsed but equal label counts as
        // one.
        assertTrue(OTHelper.checkIsDuplicated(OTHelper.getOtPicking("A-S-C1-1", false), scanned));
        assertFalse(OTHelper.checkIsDuplicated(other, scanned));

        OtPickingGroup groupOne = new OtPickingGroup();
        groupOne.getOtPickingArrayList().add(first);
        OtPickingGroup groupTwo = new OtPickingGroup();
        groupTwo.getOtPickingArrayList().add(other);
        ArrayList<OtPickingGroup> groups = new ArrayList<>();
        groups.add(groupOne);
        groups.add(groupTwo);
        assertTrue(OTHelper.checkIsDuplicatedInGroups(OTHelper.getOtPicking("A-S-C2-1", false), groups));
        // A group is found by order code, so C2 with 5 units still lands in groupTwo.
        assertSame(groupTwo, OTHelper.getOtPickingGroup(OTHelper.getOtPicking("A-S-C2-5", false), groups));
        // Finding the group also moved it to the front of the list.
        assertSame(groupTwo, groups.get(0));
        assertNull(OTHelper.getOtPickingGroup(OTHelper.getOtPicking("A-S-C3-1", false), groups));
    }

    @Test
    public void scannerCodesAreResizedByLength() {
        // The 23- and 20-character codes both give the 12 characters before the last one; a
        // 10-character code is kept whole and a 3-character code gives an empty string.
        assertEquals("123456789012", DataEditing.resizeCode("ABCDEFGHIJ123456789012X"));
        assertEquals("123456789012", DataEditing.resizeCode("ABCDEFG123456789012X"));
        assertEquals("0123456789", DataEditing.resizeCode("0123456789"));
        assertEquals("", DataEditing.resizeCode("123"));
        // Only leading zeros are removed, so trailing zeros stay and a code of all zeros becomes
        // empty.
        assertEquals("12300", DataEditing.trimLeadingZeros("0012300"));
        assertEquals("", DataEditing.trimLeadingZeros("000"));
    }
}
