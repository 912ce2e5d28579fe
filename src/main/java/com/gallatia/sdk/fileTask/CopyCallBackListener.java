/*
 * Callback pair that reports a copy's completion path or its failure exception.
 */
package com.gallatia.sdk.fileTask;

public interface CopyCallBackListener {
    public void onFinish(String path);
    public void onError(Exception e);
}
