package com.gallatia.sdk.router;

/**
 * Named only as the type of a field of KIServiceImpl, which never sets it.
 */
public class DatabaseHelper {
}
