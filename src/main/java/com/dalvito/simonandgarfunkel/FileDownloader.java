/*
 * Downloads one URL to a file path per start intent on the IntentService worker thread, writing to
 * a ".part" file beside the target and renaming it into place only when the copy ends. A job that
 * reaches the network broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR, each carrying
 * the source, the target and the autoplay flag back. currentURI and cancelRequested are shared
 * between the main thread, where onStartCommand marks a cancel, and the worker, whose copy loop
 * checks the flag between reads.
 */
package com.dalvito.simonandgarfunkel;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time, and broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The CANCEL action with
 * FROM_URI stops the running download of that URI.
 */
public class FileDownloader
    extends IntentService
{
    private static final String CANCEL = "com.dalvito.simonandgarfunkel.FileDownloader.action.CANCEL";

    /**
     * Volatile because the worker writes these fields and onStartCommand reads or sets them on the
     * main thread.
     */
    private volatile String currentURI;
    private volatile boolean cancelRequested;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // a cancel must not wait behind the download it stops
        if (null != intent && CANCEL.equals(intent.getAction())) {
            String fromURI = intent.getStringExtra("com.dalvito.simonandgarfunkel.extra.FROM_URI");
            // Only the running download can be cancelled; a cancel for a queued or unknown URI is
            // ignored.
            if (null != fromURI && fromURI.equals(currentURI)) {
                cancelRequested = true;
            }
        }
        // The cancel intent still joins the queue, and onHandleIntent drops it there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (null == intent || CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromURI = intent.getStringExtra("com.dalvito.simonandgarfunkel.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.dalvito.simonandgarfunkel.extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra("com.dalvito.simonandgarfunkel.extra.AUTOPLAY", false);
        File file = new File(toPath);
        // Unless OVERWRITE is set, an existing target counts as done and skips the network, so no
        // DOWNLOADING is sent for it.
        if (!intent.getBooleanExtra("com.dalvito.simonandgarfunkel.extra.OVERWRITE", false) && file.exists()) {
            // files only appear at TO_PATH whole, so this one is the download
            broadcast("DOWNLOADED", fromURI, toPath, autoplay, null);
            return;
        }

        // The flag is reset before currentURI is set, so a cancel aimed at an earlier job cannot
        // carry over.
        cancelRequested = false;
        currentURI = fromURI;
        broadcast("DOWNLOADING", fromURI, toPath, autoplay, null);
        // The part file sits beside the target so that renameTo can move it into place.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        String errMsg = null;
        try {
            connection = (HttpURLConnection) new URL(fromURI).openConnection();
            String accept = intent.getStringExtra("com.dalvito.simonandgarfunkel.extra.ACCEPT_HEADER");
            if (null != accept) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Parameters are dropped and the case folded: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", and a missing header gives "".
            type = (null != type) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.dalvito.simonandgarfunkel.extra.UNACCEPTABLE_MIME_TYPES");
            if (code != HttpURLConnection.HTTP_OK) {
                errMsg = getString(R.string.download_http_error, code, connection.getResponseMessage(), fromURI);
            } else if (null != unacceptable && unacceptable.contains(type)) {
                // The type is matched exactly, so the list must hold lower-case types without
                // parameters.
                errMsg = getString(R.string.download_unacceptable_type, fromURI, type);
            } else {
                copy(connection.getInputStream(), partFile);
                // The copy also ends early on a cancel, so the flag is checked here to tell a
                // cut-off file from a whole one.
                if (cancelRequested) {
                    partFile.delete();
                    broadcast("CANCELLED", fromURI, toPath, autoplay, null);
                } else if (partFile.renameTo(file)) {
                    broadcast("DOWNLOADED", fromURI, toPath, autoplay, null);
                } else {
                    errMsg = getString(R.string.download_failed, fromURI, toPath);
                }
            }
        } catch (IOException e) {
            errMsg = getString(R.string.download_failed, fromURI, e.toString());
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
            // Cleared so that cancels arriving after this job cannot match it.
            currentURI = null;
        }
        if (null != errMsg) {
            // Every error path removes whatever part file was written.
            partFile.delete();
            broadcast("ERROR", fromURI, toPath, autoplay, errMsg);
        }
    }

    /** Copies until the end or a cancel. */
    private void copy(InputStream in, File toFile) throws IOException
    {
        OutputStream out = new FileOutputStream(toFile);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // The flag is checked before each read, so a cancel stops the copy within one buffer
            // of 8192 bytes.
            while (!cancelRequested && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Both streams are closed even when a read or write throws.
            out.close();
            in.close();
        }
    }

    private void broadcast(String what, String fromURI, String toPath, boolean autoplay, String errMsg)
    {
        Intent broadcastIntent = new Intent("com.dalvito.simonandgarfunkel.FileDownloader.broadcast." + what);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to this app's own receivers.
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra("com.dalvito.simonandgarfunkel.extra.FROM_URI", fromURI);
        broadcastIntent.putExtra("com.dalvito.simonandgarfunkel.extra.TO_PATH", toPath);
        broadcastIntent.putExtra("com.dalvito.simonandgarfunkel.extra.AUTOPLAY", autoplay);
        if (null != errMsg) {
            broadcastIntent.putExtra("com.dalvito.simonandgarfunkel.extra.ERROR_MESSAGE", errMsg);
        }
        sendBroadcast(broadcastIntent);
    }
}
