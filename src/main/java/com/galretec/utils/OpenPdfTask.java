/*
 * Downloads a file from a link into external storage, then starts a viewer for the user. It takes
 * the link, a file name and a name prefix. doInBackground saves the content as prefix + name + the
 * link's extension, under the external storage root up to Android 10 and under the app's external
 * cache directory after that. onPostExecute shows a failure toast when the save failed, but calls
 * showIntent either way. With the package name set as it is, showIntent hands the original link,
 * not the saved copy, to any app that can view it.
 */
package com.galretec.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.galretec.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Locale;

public class OpenPdfTask extends AsyncTask<String, Void, String[]>
{
    private Activity activity;
    /**
     * Static, so one value is shared by every instance and read through the static accessors;
     * onPreExecute sets it to true.
     */
    private static boolean isPdfLoading = true;
    private String directoryLocation = null;
    /**
     * Written on the background thread in doInBackground and read in onPostExecute, which
     * AsyncTask runs after it finishes.
     */
    private boolean isDownloaded = false;

    public OpenPdfTask(Activity activity)
    {
        this.activity = activity;
        directoryLocation = activity.getResources().getString(R.string.root_folder_name);
    }

    @Override
    protected void onPreExecute()
    {
        setPdfLoading(true);
        Utils.showProgressDialog(activity, false, "Loading...");
        super.onPreExecute();
    }

    @Override
    protected String[] doInBackground(String... params)
    {
        // The params are returned unchanged so onPostExecute and showIntent can reuse the link and
        // rebuild the file path.
        isDownloaded = downloadFile(params);   //0=LINK,1=file name,2=file name prefix
        return params;
    }

    @Override
    protected void onPostExecute(String[] params)
    {
        Utils.dismissProgressDialog();
        if (!isDownloaded)
        {
            Toast.makeText(activity, "Download failed.", Toast.LENGTH_LONG).show();
        }
        showIntent(params);
        super.onPostExecute(params);
    }

    private void showIntent(String[] params)
    {
        final String packageName = "com.galretec.hcs";

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // When the name differs from "com.galretec", the link is viewed directly and the
        // downloaded file is not opened here.
        if (!packageName.equals("com.galretec"))
        {
            // The intent carries only the link and no type, so any app that handles the link's
            // scheme can match it, such as a browser for an https link.
            intent.setData(Uri.parse(params[0]));

            final PackageManager packageManager = this.activity.getPackageManager();
            // Looks for a matching activity first, because startActivity with no match throws
            // ActivityNotFoundException; an empty list shows the no_activity_found toast instead.
            final List list = packageManager.queryIntentActivities(intent, 0);
            boolean isAvailable = list.size() > 0;

            if (isAvailable)
            {
                this.activity.startActivity(intent);
            }
            else
            {
                Toast.makeText(activity, activity.getResources().getString(R.string.no_activity_found), Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            MimeTypeMap mime = MimeTypeMap.getSingleton();

            // Drops the leading dot, so ".pdf" becomes "pdf"; an extension the map does not know
            // gives null, which is replaced with the PDF type below.
            String type = mime.getMimeTypeFromExtension(fileExt(params[0]).substring(1));

            if (type == null)
            {
                type = "application/pdf";
            }

            try
            {
                Uri uri;

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
                {
                    // Joins folder, prefix, name and extension in one child string; this names the
                    // file downloadFile wrote only when the folder name ends with a path
                    // separator.
                    File file = new File(Environment.getExternalStorageDirectory(), directoryLocation + params[2] + params[1] + fileExt(params[0]));
                    uri = FileProvider.getUriForFile(activity, "com.galretec.hcs.utils.GenericFileProvider", file);
                }
                else
                {
                    File file = new File(activity.getExternalCacheDir(), directoryLocation + params[2] + params[1] + fileExt(params[0]));
                    uri = FileProvider.getUriForFile(activity, "com.galretec.hcs.utils.GenericFileProvider", file);
                }

                intent.setDataAndType(uri, type);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The read grant lets the receiving app open the content URI without storage
                // permission of its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                this.activity.startActivity(intent);
            }
            catch (Exception ex)
            {
                Toast.makeText(activity, "No handler for this type of file.", Toast.LENGTH_LONG).show();
            }
        }
    }

    private boolean downloadFile(String[] params)
    {
        File rootFolder = null;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
        {
            System.out.println("Android 10 and below");

            rootFolder = new File(Environment.getExternalStorageDirectory(), directoryLocation);
        }
        else
        {
            System.out.println("Android 11 and above");

            rootFolder = new File(activity.getExternalCacheDir(), directoryLocation);
        }


        try
        {
            if (!rootFolder.exists())
            {
                // mkdir creates only the last folder level and its result is not checked; if the
                // folder is still missing, createNewFile throws and the method returns false.
                rootFolder.mkdir();
            }

            File file = new File(rootFolder, params[2] + params[1] + fileExt(params[0]));
            // Removes an older copy with the same name so the download replaces it.
            if (file.exists())
            {
                file.delete();
            }

            file.createNewFile();

            System.out.println("Storage path: " + file.getAbsolutePath());

            URL url = new URL(params[0]);

            // Both streams are closed on every path, also when reading or writing throws.
            try (FileOutputStream fos = new FileOutputStream(file);
                 InputStream is = (InputStream) url.openConnection().getContent())
            {
                byte[] buffer = new byte[8192];

                int len = 0;
                // read returns -1 at end of stream, which ends the copy; data moves 8 KB at a
                // time.
                while ((len = is.read(buffer)) > 0)
                {
                    fos.write(buffer, 0, len);
                }
            }

            // Reached only after the whole stream has been copied and both streams closed.
            return true;
        }
        catch (IOException io)
        {
            // Any failure, from a malformed link to a failed read, ends in the false return below.
            io.getMessage();
        }
        catch (Exception e)
        {
            e.getMessage();
        }

        return false;
    }


    private String fileExt(String url)
    {
        if (url.indexOf("?") > -1)
        {
            url = url.substring(0, url.indexOf("?"));
        }

        if (url.lastIndexOf(".") == -1)
        {
            return null;
        }
        else
        {
            String ext = url.substring(url.lastIndexOf("."));

            if (ext.indexOf("%") > -1)
            {
                // Cuts at an encoded character, so ".pdf%20copy" gives ".pdf".
                ext = ext.substring(0, ext.indexOf("%"));
            }

            if (ext.indexOf("/") > -1)
            {
                ext = ext.substring(0, ext.indexOf("/"));
            }

            // Locale.ENGLISH keeps the lower-casing the same on every device locale.
            return ext.toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * Lets callers read the shared flag without an instance of the task.
     */
    public static boolean isPdfLoading()
    {
        return isPdfLoading;
    }


    public static void setPdfLoading(boolean pdfLoading)
    {
        isPdfLoading = pdfLoading;
    }
}
