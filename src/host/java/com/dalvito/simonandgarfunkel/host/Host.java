package com.dalvito.simonandgarfunkel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Looper;

import com.dalvito.simonandgarfunkel.Audio235156;
import com.dalvito.simonandgarfunkel.AudioService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part under Robolectric, for the launcher and the tests: it launches the
 * screen as the home screen would, creates and runs the services that the app starts or binds
 * (Robolectric only records startService), and tells the MediaPlayer shadow what the shipped
 * audio holds (its length), as a device's decoder would.
 */
public final class Host {
    /** The live stream that the shipped playlist entry expands to (served by stubs/radio). */
    public static final String STREAM_URL = "http://localhost:8000/stream";

    /**
     * One controller per service class, kept until reset() or until the service stops itself, as
     * Android runs at most one instance of each service.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The start id of the latest startCommand for each class, compared with the ids the service
     * passed to stopSelf.
     */
    private static final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * Shared by all services and never reset, so every startCommand in the process gets a new,
     * higher id.
     */
    private static int startId;

    private Host() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers each shipped asset (by its place in the apk) and the stream with the player shadow. */
    public static void registerMedia() {
        // An asset's descriptor is keyed by its offset in the apk. The key registered here then
        // matches the one the player builds when the app opens the same asset, and each asset has
        // its own offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetManager assets = app().getAssets();
        try {
            for (String name : assets.list("audio")) {
                String path = "audio/" + name;
                try (AssetFileDescriptor afd = assets.openFd(path)) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                            new ShadowMediaPlayer.MediaInfo(wavDurationMs(assets, path), 0));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The stream is given a length of one hour (3600000 ms).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM_URL), new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    /** Length of a RIFF/WAVE asset: data bytes over the byte rate of its header. */
    static int wavDurationMs(AssetManager assets, String path) throws IOException {
        try (InputStream in = assets.open(path)) {
            DataInputStream data = new DataInputStream(in);
            // The RIFF header: "RIFF", the file size and "WAVE".
            byte[] header = new byte[12];
            data.readFully(header);
            int byteRate = 0;
            byte[] id = new byte[4];
            while (true) {
                data.readFully(id);
                // Chunk sizes are little-endian, and readInt reads big-endian.
                int size = Integer.reverseBytes(data.readInt());
                String chunk = new String(id, "US-ASCII");
                if (chunk.equals("fmt ")) {
                    byte[] fmt = new byte[size];
                    data.readFully(fmt);
                    // The byte rate is at offset 8 of the fmt chunk, little-endian. For example,
                    // 44100 Hz, stereo, 16-bit gives 176400. The fmt chunk must come before data,
                    // or byteRate is still 0 when it is used.
                    byteRate = (fmt[8] & 0xff) | (fmt[9] & 0xff) << 8 | (fmt[10] & 0xff) << 16 | (fmt[11] & 0xff) << 24;
                } else if (chunk.equals("data")) {
                    // For example, 1764000 data bytes at 176400 bytes/s give 10000 ms. Multiplying
                    // by 1000L keeps the product in long. A file without a data chunk ends in an
                    // EOFException.
                    return (int) (size * 1000L / byteRate);
                } else {
                    // A chunk with an odd size is followed by one pad byte.
                    data.skipBytes(size + (size & 1));
                }
            }
        }
    }

    /** Launches the screen as the launcher intent would, on a device with its storage mounted, with its services ready to bind. */
    public static ActivityController<Audio235156> launch() {
        // Forgets services from an earlier launch, so each launch gets fresh instances.
        reset();
        registerMedia();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The service is created and its binder registered up front, so the screen's bindService
        // connects to this same instance.
        AudioService audio = service(AudioService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioService.class),
                audio.onBind(new Intent(app(), AudioService.class)));
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<Audio235156> controller = Robolectric.buildActivity(Audio235156.class, intent).setup();
        // 300 ms of real time, so the starts and binds made at launch take effect.
        runUntil(() -> false, 300);
        return controller;
    }

    /** The running instance of a service, created as Android would on its first start. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            // create() runs only onCreate; runServices delivers onStartCommand.
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Delivers each recorded startService intent to its service, and ends services that stopped themselves. */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                // Only intents with an explicit component can be delivered.
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                service(cls);
                startId++;
                lastStartIds.put(cls, startId);
                services.get(cls).withIntent(intent).startCommand(0, startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // A service ends when it called stopSelf() (id 0), or stopSelf(id) or stopSelfResult(id)
        // with its latest start id. Services that were never started (last == null), such as
        // bound-only ones, keep running.
        services.entrySet().removeIf(entry -> {
            ShadowService shadow = shadowOf(entry.getValue().get());
            Integer last = lastStartIds.get(entry.getKey());
            boolean stopped = shadow.isStoppedBySelf() && last != null
                    && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == last || shadow.getStopSelfResultId() == last);
            if (stopped) {
                entry.getValue().destroy();
            }
            return stopped;
        });
    }

    /** Runs services and the main looper until cond holds or timeoutMs of real time pass. */
    public static boolean runUntil(BooleanSupplier cond, long timeoutMs) {
        // This is real time, not device time. idle() runs only the tasks already due.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The pause lets background threads, such as IntentService workers and network
                // reads, make progress between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Lets ms of device time pass on the main looper (the player's clock, progress and blinking). */
    public static void advance(long ms) {
        // Services are run before and after the wait, so starts queued by tasks during idleFor are
        // delivered too.
        runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        runServices();
    }

    /** Forgets the service instances of an earlier run. */
    public static void reset() {
        // startId is kept, so start ids stay unique across runs.
        services.clear();
        lastStartIds.clear();
    }
}
