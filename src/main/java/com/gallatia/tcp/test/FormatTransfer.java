package com.gallatia.tcp.test;

/**
 * The test client's name for the frame header conversions of com.gallatia.remotefile2.
 */
public class FormatTransfer extends com.gallatia.remotefile2.FormatTransfer {
}
