package com.ixvovia.mobile.app.warehouse.model;

/**
 * Element of AtoResponse. Nothing reads its members.
 */
public class SchemaObject {
}
