package com.galbenex.cutewallpapers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.galbenex.cutewallpapers.activities.MainActivity;
import com.galbenex.cutewallpapers.activities.PictureActivity;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;

/** Starts the stub wallpaper server (stubs/server) where the app looks for it, as the README does. */
public final class TestSupport {
    public static final String SERVER = System.getProperty("wallpapers.server");

    public static synchronized void startServer() throws Exception {
        int port = URI.create(SERVER).getPort();
        if (reachable(port)) return;
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/WallpaperServer.java", "stubs/server/pictures", String.valueOf(port)).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 600 && !reachable(port); i++) Thread.sleep(50);
    }

    private static boolean reachable(int port) {
        try (Socket ignored = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the main looper until the app's background work makes the condition true. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /** The server's download count of a picture after one more increment. */
    public static int increment(int id) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + "/api").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("action=increment&field=loads&id=" + id).getBytes(StandardCharsets.UTF_8));
        }
        return Integer.parseInt(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    public static MainActivity startMain() throws Exception {
        startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        return main;
    }

    /** Taps a wallpaper of the start screen and opens the wallpaper screen that it starts. */
    public static PictureActivity openPicture(int position) throws Exception {
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.list);
        list.performItemClick(null, position, position);
        return open(shadowOf(main).getNextStartedActivity());
    }

    public static PictureActivity open(Intent intent) throws Exception {
        // FileProvider keeps the folders of the first test that used it; each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        return Robolectric.buildActivity(PictureActivity.class, intent).setup().get();
    }
}
