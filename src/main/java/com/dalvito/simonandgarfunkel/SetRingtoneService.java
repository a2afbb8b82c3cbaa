package com.dalvito.simonandgarfunkel;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Copies a track (an asset or a file) to shared storage, adds it to the media store and makes it
// the default sound of the RingtoneManager type it was started with (1, 2 or 4)
public class SetRingtoneService extends IntentService
{
    public static final String AUDIO_ITEM = "com.dalvito.simonandgarfunkel.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.dalvito.simonandgarfunkel.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.dalvito.simonandgarfunkel.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.dalvito.simonandgarfunkel.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.dalvito.simonandgarfunkel.SetRingtoneService.ERROR";
    public static final String ERROR_MESSAGE = "com.dalvito.simonandgarfunkel.SetRingtoneService.ERROR_MESSAGE";
    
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
            File file = copyToSharedStorage(item, intent.getStringExtra(AUDIO_FOLDER), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(file, item.title, type));
            broadcast = new Intent(RINGTONE_SET);
        }
        catch (IOException | SecurityException e)
        {
            broadcast = new Intent(ERROR);
            broadcast.putExtra(ERROR_MESSAGE, getString(R.string.unable_to_set_track, item.title, e.getMessage()));
        }
        
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
    
    private File copyToSharedStorage(AudioItem item, String folder, int type) throws IOException
    {
        String directory = Environment.DIRECTORY_RINGTONES;
        
        if (type == RingtoneManager.TYPE_NOTIFICATION)
        {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        }
        else if (type == RingtoneManager.TYPE_ALARM)
        {
            directory = Environment.DIRECTORY_ALARMS;
        }
        
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, AudioItem.getFileName(item.uri));
        String assetPath = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
        
        try (InputStream in = item.isAsset() ? getAssets().open(assetPath) : new FileInputStream(item.uri);
             OutputStream out = new FileOutputStream(file))
        {
            byte[] buffer = new byte[8192];
            int count;
            
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        
        return file;
    }
    
    private Uri addToMediaStore(File file, String title, int type) throws IOException
    {
        String path = file.getAbsolutePath();
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        
        if (uri == null)
        {
            throw new IOException("media store refused " + path);
        }
        
        return uri;
    }
}
