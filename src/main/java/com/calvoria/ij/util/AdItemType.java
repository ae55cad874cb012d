package com.calvoria.ij.util;

/**
 * Row types of the list adapters; the ordinal is the adapter's view type.
 */
public enum AdItemType {
    TYPE_AD,
    TYPE_DATA
}
