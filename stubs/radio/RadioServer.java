/*
 * Stand-in for an internet radio station's server (SHOUTcast style), which can't be reached
 * here. A small working HTTP server on localhost that plays one of the app's shipped sounds
 * (src/main/assets/audio) looped as a live stream at /stream, answers the SHOUTcast status page
 * /7.html with figures from its own state (listeners connected now, peak, max, unique, bitrate,
 * the song it plays) and serves /listen.m3u, the list naming the stream that the shipped playlist
 * entry points at.
 *
 * Start it alone: java -cp <classes> [-Dradio.port=8000] radio.RadioServer [sound file or folder]
 * or from code: RadioServer.start(port) ... stop(). The sound is the given path, else the system
 * property radio.sound, else the first sound in src/main/assets/audio (relative to the working
 * directory). The port comes from the system property radio.port, default 8000.
 */
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RadioServer
{
    public static final int DEFAULT_PORT = 8000;
    static final String STATION_TITLE = "Localhost Radio";
    static final int MAX_LISTENERS = 32;
    static final String SOUNDS_FOLDER = "src/main/assets/audio";
    
    private final HttpServer server;
    private final ExecutorService executor;
    private final String song;
    private final String mimeType;
    /** Sent once to each listener (a WAV header made endless), then loop is sent again and again. */
    private final byte[] header;
    private final byte[] loop;
    private final int byteRate;
    
    private int currentListeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<String>();
    
    private RadioServer(int port, File sound) throws IOException
    {
        String name = sound.getName();
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
        song = dot > 0 ? name.substring(0, dot) : name;
        mimeType = mimeType(extension);
        byte[] bytes = Files.readAllBytes(sound.toPath());
        
        if (extension.equals("wav"))
        {
            // walk the RIFF chunks to "fmt " (byte rate) and "data" (the samples)
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            int position = 12;
            int rate = 0;
            
            while (position + 8 <= bytes.length && !chunkId(bytes, position).equals("data"))
            {
                if (chunkId(bytes, position).equals("fmt "))
                {
                    rate = buffer.getInt(position + 16);
                }
                
                position += 8 + ((buffer.getInt(position + 4) + 1) & ~1);
            }
            
            if (position + 8 > bytes.length || rate <= 0)
            {
                throw new IOException("not a PCM WAV file: " + sound);
            }
            
            int dataLength = Math.min(buffer.getInt(position + 4), bytes.length - position - 8);
            header = Arrays.copyOf(bytes, position + 8);
            // sizes of an endless stream
            ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(position + 4, -1);
            // The one sound loops forever, so the song title on the status page never changes,
            // unlike a station moving between songs.
            loop = Arrays.copyOfRange(bytes, position + 8, position + 8 + dataLength);
            byteRate = rate;
        }
        else
        {
            header = new byte[0];
            loop = bytes;
            // Other formats are paced and reported as 128 kbps (16000 * 8 / 1000) whatever their
            // real bitrate, since the file is not parsed.
            byteRate = 16000;
        }
        
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "radio");
            thread.setDaemon(true);
            return thread;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try
            {
                String path = exchange.getRequestURI().getPath();
                
                if (path.equals("/stream"))
                {
                    stream(exchange);
                }
                else if (path.equals("/7.html"))
                {
                    send(exchange, HttpURLConnection.HTTP_OK, "text/html", statusPage());
                }
                else if (path.equals("/listen.m3u"))
                {
                    send(exchange, HttpURLConnection.HTTP_OK, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + STATION_TITLE
                            + "\nhttp://localhost:" + getPort() + "/stream\n");
                }
                else
                {
                    send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "Not found\n");
                }
            }
            finally
            {
                exchange.close();
            }
        });
        server.start();
    }
    
    /** Starts on the port (0: any free one) playing the sound that radio.sound or the assets folder holds. */
    public static RadioServer start(int port) throws IOException
    {
        return start(port, new File(System.getProperty("radio.sound", SOUNDS_FOLDER)));
    }
    
    /** Starts on the port playing the sound file, or the first sound in the folder. */
    public static RadioServer start(int port, File soundFileOrFolder) throws IOException
    {
        File sound = soundFileOrFolder;
        
        if (sound.isDirectory())
        {
            File[] files = sound.listFiles(file -> file.isFile()
                    && !mimeType(file.getName().replaceAll("^.*\\.", "").toLowerCase()).equals("application/octet-stream"));
            
            if (files == null || files.length == 0)
            {
                throw new IOException("no sound in " + soundFileOrFolder);
            }
            
            Arrays.sort(files);
            sound = files[0];
        }
        
        return new RadioServer(port, sound);
    }
    
    public int getPort()
    {
        return server.getAddress().getPort();
    }
    
    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
    }
    
    private synchronized String statusPage()
    {
        String title = song.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // The second figure, the stream status, is always 1 here; a SHOUTcast server reports 0
        // while no source feeds it.
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + listenerAddresses.size() + "," + (byteRate * 8 / 1000) + "," + title + "</body></html>";
    }
    
    private void stream(HttpExchange exchange) throws IOException
    {
        synchronized (this)
        {
            if (currentListeners >= MAX_LISTENERS)
            {
                send(exchange, HttpURLConnection.HTTP_UNAVAILABLE, "text/plain", "Server full\n");
                return;
            }
            
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        
        try
        {
            exchange.getResponseHeaders().set("Content-Type", mimeType);
            exchange.getResponseHeaders().set("icy-name", STATION_TITLE);
            // Answers with a plain HTTP 200 and sends no in-stream song titles even when a client
            // asks with Icy-MetaData: 1, unlike a SHOUTcast v1 server, which replies ICY 200 OK.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(header);
            // real time pace, one second ahead, a quarter second at a time; ends when the client goes
            int piece = Math.max(byteRate / 4, 1);
            int position = 0;
            long sent = 0;
            long started = System.currentTimeMillis();
            
            while (!Thread.currentThread().isInterrupted())
            {
                int count = Math.min(piece, loop.length - position);
                out.write(loop, position, count);
                out.flush();
                position = (position + count) % loop.length;
                sent += count;
                long wait = (sent - byteRate) * 1000 / byteRate - (System.currentTimeMillis() - started);
                
                if (wait > 0)
                {
                    Thread.sleep(wait);
                }
            }
        }
        catch (IOException | InterruptedException e)
        {
            // the listener went away, or the server stops
        }
        finally
        {
            synchronized (this)
            {
                currentListeners--;
            }
        }
    }
    
    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
    
    private static String chunkId(byte[] bytes, int position)
    {
        return new String(bytes, position, 4, StandardCharsets.US_ASCII);
    }
    
    private static String mimeType(String extension)
    {
        switch (extension)
        {
        case "wav":
            return "audio/wav";
        case "mp3":
            return "audio/mpeg";
        case "ogg":
            return "audio/ogg";
        case "m4a":
            return "audio/mp4";
        default:
            return "application/octet-stream";
        }
    }
    
    public static void main(String[] args) throws IOException
    {
        int port = Integer.getInteger("radio.port", DEFAULT_PORT);
        RadioServer radio = args.length > 0 ? start(port, new File(args[0])) : start(port);
        System.out.println("Radio stand-in playing " + radio.song + " at http://localhost:" + radio.getPort()
                + "/stream (status page /7.html, list /listen.m3u)");
    }
}
