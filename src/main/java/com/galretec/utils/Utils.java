/*
 * Shows a progress dialog on an activity and later closes it, with both calls sharing one static
 * reference, so dismiss does nothing until show has run.
 */
package com.galretec.utils;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Keeps the one progress dialog that the download tasks show while they run.
 */
public class Utils
{
    private static ProgressDialog progressDialog;

    public static void showProgressDialog(Activity activity, boolean cancelable, String message)
    {
        // This replaces any stored dialog, so dismiss reaches only the newest one.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    public static void dismissProgressDialog()
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }
}
