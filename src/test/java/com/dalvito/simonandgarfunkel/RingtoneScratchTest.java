package com.dalvito.simonandgarfunkel;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalvito.simonandgarfunkel.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RingtoneScratchTest {
    @Test
    public void explore() {
        System.out.println("mime=" + android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension("wav") + " ring=" + Settings.System.getString(Host.app().getContentResolver(), "ringtone") + " alarm=" + Settings.System.getString(Host.app().getContentResolver(), "alarm_alert"));
        System.out.println("state=" + Environment.getExternalStorageState());
        Audio235156 screen = Host.launch().get();
        System.out.println("canWrite=" + Settings.System.canWrite(screen));
        shadowOf(screen.getSystemService(android.app.AppOpsManager.class)).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
        System.out.println("canWrite=" + Settings.System.canWrite(screen));
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        System.out.println("ok=" + Host.runUntil(() -> rows.getChildCount() > 0, 10000) + " rows=" + rows.getChildCount());
        Host.runUntil(() -> false, 2000);
        System.out.println("rows=" + rows.getChildCount());
        System.out.println("long=" + rows.getChildAt(0).performLongClick());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("dialog=" + d);
        ListView list = d.getListView();
        for (int i = 0; i < list.getCount(); i++) System.out.println(((MenuItem) list.getItemAtPosition(i)).getGroupId() + " " + ((MenuItem) list.getItemAtPosition(i)).getTitle());
    }
}
