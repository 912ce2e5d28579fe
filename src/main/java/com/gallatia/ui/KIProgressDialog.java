/*
 * A ProgressDialog bound to one KIFileTask; updateProgress copies that task's current progress
 * into the bar and has to be called again for each refresh.
 */
package com.gallatia.ui;

import android.app.ProgressDialog;
import android.content.Context;

import com.gallatia.sdk.fileTask.KIFileTask;

public class KIProgressDialog extends ProgressDialog {
    private KIFileTask task;

    public KIProgressDialog(Context context, KIFileTask task) {
        super(context);
        this.task = task;
    }

    public void updateProgress() {
        this.setProgress(task.getProgress());
    }

}
