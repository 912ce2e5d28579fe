package com.gallatia.base;

/**
 * An app update offer; the screens only declare a field of this type.
 */
public class UpdataInfo {
}
