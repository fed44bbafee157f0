/*
 * Runs the PDF download and open tasks under Robolectric against a local HTTP server. The server
 * answers 404 for paths starting with /missing and serves the fixed PDF bytes for every other
 * path. Each test executes a task, waits for its background work, then drains the main looper so
 * the task's completion steps run. Only then does it check the saved cache file, the started
 * activity intent and the latest toast. A new server is started before each test and stopped after
 * it.
 */
package com.galretec.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import com.galretec.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PdfTasksTest
{
    /**
     * These are the served body bytes; tests compare both the saved file and the bytes read
     * through the provider against them, byte for byte.
     */
    private static final byte[] PDF = "%PDF-1.4 served bytes".getBytes(StandardCharsets.US_ASCII);

    private HttpServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port, which link reads back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            // Matching is by path prefix, so any path under /missing gets a 404, and -1 sends it
            // without a response body.
            if (exchange.getRequestURI().getPath().startsWith("/missing"))
            {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/pdf");
            exchange.sendResponseHeaders(200, PDF.length);
            exchange.getResponseBody().write(PDF);
            exchange.close();
        });
        server.start();
        // setup drives the activity through its start-up lifecycle so it can host dialogs and
        // start activities.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private String link(String host, String path)
    {
        return "http://" + host + ":" + server.getAddress().getPort() + path;
    }

    private void run(AsyncTask<String, Void, String[]> task, String... params) throws Exception
    {
        // get blocks until the background work ends, and idling the main looper then runs anything
        // the task posted to the main thread, so its results are visible to the assertions.
        task.execute(params).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File savedFile(String fileName)
    {
        // The expected name is the root folder string joined directly to the file name with no
        // separator, inside the external cache directory.
        return new File(activity.getExternalCacheDir(), activity.getString(R.string.root_folder_name) + fileName);
    }

    @Test
    public void downloadPdfTaskSavesTheFileAndOpensItThroughTheFileProvider() throws Exception
    {
        // This resets the static loading flag so the test starts from a known state.
        DownloadPdfTask.setPdfLoading(false);
        DownloadPdfTask task = new DownloadPdfTask(activity);
        // The task runs without the run helper so the dialog and the loading flag can be checked
        // while it is still in flight; the file is expected as prefix, then name, then .pdf, here
        // p_report.pdf.
        task.execute(link("127.0.0.1", "/files/report.pdf"), "report", "p_");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        assertEquals("Loading...", shadowOf((ProgressDialog) dialog).getMessage().toString());
        assertTrue(DownloadPdfTask.isPdfLoading());
        // The dialog is expected to be gone only after the result arrives and the looper is
        // drained.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        assertArrayEquals(PDF, Files.readAllBytes(savedFile("p_report.pdf").toPath()));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.galretec.hcs.utils.GenericFileProvider", intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver checks that the provider URI leads to the saved
        // bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(intent.getData()))
        {
            assertArrayEquals(PDF, in.readAllBytes());
        }

        // A 404 must start no activity and must show the failure toast instead.
        run(new DownloadPdfTask(activity), link("127.0.0.1", "/missing/report.pdf"), "report", "p_");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Download failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openPdfTaskViewsTheLinkOrToastsWhenNoAppCan() throws Exception
    {
        String link = link("127.0.0.1", "/files/report.pdf");
        // With no resolver registered for the link, no activity starts and the no_activity_found
        // string is toasted.
        run(new OpenPdfTask(activity), link, "report", "o_");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.no_activity_found), ShadowToast.getTextOfLatestToast());

        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "viewer.View";
        // This registers a fake viewer for exactly this ACTION_VIEW link, so the second run finds
        // a handler and starts it with the original link.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), viewer);
        run(new OpenPdfTask(activity), link, "report", "o_");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(link), intent.getData());
    }

    @Test
    public void fileExtensionDropsQueryEncodedTailAndCase() throws Exception
    {
        // The saved name still ends in .pdf even though the URL has an upper-case extension, an
        // encoded-space tail and a query containing a dot.
        run(new DownloadPdfTask(activity), link("127.0.0.1", "/files/Report.PDF%20copy?x=1.2"), "report", "e_");
        assertArrayEquals(PDF, Files.readAllBytes(savedFile("e_report.pdf").toPath()));
    }

    @Test
    public void linkWithoutExtensionFindsNoHandler() throws Exception
    {
        // A path with no extension gets the no-handler toast and starts no activity.
        run(new DownloadPdfTask(activity), link("localhost", "/files/report"), "report", "n_");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("No handler for this type of file.", ShadowToast.getTextOfLatestToast());
    }
}
