/*
 * Each start intent is handled on the service's worker thread. onHandleIntent reads the track, its
 * asset folder and the sound type from the extras. addToMediaStore copies the bytes and registers
 * the entry, and the content URI it returns becomes the system default for that type. Every run
 * ends in one broadcast: RINGTONE_SET on success, or ERROR when an IOException or RuntimeException
 * escapes.
 */
package com.dalvito.simonandgarfunkel;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Copies a track (an asset or a file) into the shared folder of its kind of sound, adds it to the
// media store as that kind and makes it the default sound of its RingtoneManager type (1, 2 or 4)
public class SetRingtoneService extends IntentService
{
    /**
     * Extra key of the parcelable AudioItem; without it item is null, and the dereference that
     * follows ends in the ERROR broadcast.
     */
    public static final String AUDIO_ITEM = "com.dalvito.simonandgarfunkel.SetRingtoneService.AUDIO_ITEM";
    /**
     * Extra key of the asset folder put before an asset track's uri; when it is absent or empty,
     * the uri is the whole asset path.
     */
    public static final String AUDIO_FOLDER = "com.dalvito.simonandgarfunkel.SetRingtoneService.AUDIO_FOLDER";
    /**
     * Extra key of the RingtoneManager type; TYPE_RINGTONE is used when it is absent.
     */
    public static final String RINGTONE_TYPE = "com.dalvito.simonandgarfunkel.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.dalvito.simonandgarfunkel.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.dalvito.simonandgarfunkel.SetRingtoneService.ERROR";
    
    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent broadcast;
        
        try
        {
            // The default is set only after the copy and the insert have both succeeded; a failure
            // in either skips it.
            RingtoneManager.setActualDefaultRingtoneUri(this, type,
                    addToMediaStore(item, intent.getStringExtra(AUDIO_FOLDER), type));
            broadcast = new Intent(RINGTONE_SET);
        }
        catch (IOException | RuntimeException e)
        {
            broadcast = new Intent(ERROR);
        }
        
        // A receiver's filter must also list CATEGORY_DEFAULT for this broadcast to match it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
    
    // Copies the track into the shared folder of the type's sounds and returns its media store entry
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException
    {
        // Any type other than notification or alarm goes to the ringtones folder.
        String directory = Environment.DIRECTORY_RINGTONES;
        
        if (type == RingtoneManager.TYPE_NOTIFICATION)
        {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        }
        else if (type == RingtoneManager.TYPE_ALARM)
        {
            directory = Environment.DIRECTORY_ALARMS;
        }
        
        String name = AudioItem.getFileName(item.uri);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The extension is the text after the last dot, lowercased: "Song.MP3" gives "mp3". With
        // no dot, lastIndexOf gives -1, so the whole name is used.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
        // Each of the three known types sets exactly one flag; any other type sets none.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // Only asset tracks use the folder, as in "tones" plus "a.mp3" giving "tones/a.mp3"; a
        // file track is opened with its uri as a path.
        String assetPath = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
        Uri uri;
        
        // try-with-resources closes the source stream on every path, including the IOExceptions
        // thrown inside.
        try (InputStream in = item.isAsset() ? getAssets().open(assetPath) : new FileInputStream(item.uri))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // Scoped storage: the media store makes the file, the track is written through it
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                
                // A null URI means no row was made to write into, so it is turned into an
                // IOException and an ERROR broadcast.
                if (uri == null)
                {
                    throw new IOException("media store refused " + name);
                }
                
                // copy closes the resolver's output stream, so the write is finished before the
                // URI is returned.
                copy(in, resolver.openOutputStream(uri));
            }
            else
            {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is ignored; a folder that can't be used shows up as an
                // exception from the FileOutputStream.
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                
                if (uri == null)
                {
                    throw new IOException("media store refused " + file);
                }
            }
        }
        
        return uri;
    }
    
    /**
     * Streams in 8 KB chunks until read returns -1, and closes out in finally even when a read or
     * a write throws; in is left for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            out.close();
        }
    }
}
