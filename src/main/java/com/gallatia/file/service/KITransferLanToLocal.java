package com.gallatia.file.service;

/**
 * Named only by FileListFragment's static field kitask, which is created and never used.
 */
public class KITransferLanToLocal {
}
