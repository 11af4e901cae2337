/*
 * Defines ten item type code strings and collects them into list, so a code can be checked against
 * the whole set in one place.
 */
package com.ixvovia.mobile.app.warehouse.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * list is a resizable ArrayList copy, so codes can be added or removed at run time, and every
 * later reader of list sees that change.
 */
public class ItemType {

    // EM256
    public static String ITEM_TYPE_CAJA_CHICA = "EM256";
    // EM265
    public static String ITEM_TYPE_CAJA_MEDIANA = "EM265";
    // EM309
    public static String ITEM_TYPE_CAJA_GRANDE = "EM309";
    // EM312
    public static String ITEM_TYPE_JUMBO = "EM312";
    // EM320
    public static String ITEM_TYPE_NUEVA_30KILOS = "EM320";


    /**
     * None of the ten codes is final. Reassigning one later changes that field but not list, which
     * keeps the values it was given at class initialization.
     */
    public static String ITEM_TYPE_NUEVO_1 = "21302";
    public static String ITEM_TYPE_NUEVO_2 = "21707";
    public static String ITEM_TYPE_NUEVO_3 = "16328";
    public static String ITEM_TYPE_NUEVO_4 = "20782";
    public static String ITEM_TYPE_NUEVO_5 = "21301";

    // Declared after the codes so that they are already set when the list is built
    public static final List<String> list = new ArrayList<>(Arrays.asList(
            ItemType.ITEM_TYPE_CAJA_CHICA,
            ItemType.ITEM_TYPE_CAJA_MEDIANA,
            ItemType.ITEM_TYPE_CAJA_GRANDE,
            ItemType.ITEM_TYPE_JUMBO,
            ItemType.ITEM_TYPE_NUEVA_30KILOS,
            ItemType.ITEM_TYPE_NUEVO_1,
            ItemType.ITEM_TYPE_NUEVO_2,
            ItemType.ITEM_TYPE_NUEVO_3,
            ItemType.ITEM_TYPE_NUEVO_4,
            ItemType.ITEM_TYPE_NUEVO_5
    ));
}
