/*
 * Checks the mirror address typed into ExScreen's text field. ExParts.mirror reads it without its
 * trailing slash, and ExParts.fetch tries it before a part's own URL. A local HttpServer records
 * each requested path and answers 404 to all of them, so every source fails and each one is tried
 * in turn. Clearing the field leaves only the part's own URL.
 */
package ru.brasanex.launcher;

import static org.junit.Assert.assertEquals;
import static ru.brasanex.launcher.PcLinkTest.find;

import android.app.Activity;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MirrorTest {
    /** The mirror typed in the eX panel is asked first; cleared, only the part's own address. */
    @Test public void fieldLeadsTheNextFetch() throws Exception {
        // The handler runs on server threads while the test reads the list, so the list is
        // synchronized.
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            asked.add(x.getRequestURI().getPath());
            // A length of -1 sends no body, so every fetch fails and fetch returns its error text.
            x.sendResponseHeaders(404, -1);
            x.close();
        });
        server.start();
        String local = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Activity a = Robolectric.buildActivity(Activity.class).setup().get();
            // The part's own address is on this machine too, so nothing can leave it.
            ExParts.Part part = new ExParts.Part("x.tar", local + "/own/x.tar", "пробную часть", 1, null);
            EditText field = find(new ExScreen(a), EditText.class);
            assertEquals("", field.getText().toString());

            field.setText(local + "/mirror/");
            // The trailing slash is dropped; joined with the part name, the mirror gives
            // /mirror/x.tar.
            assertEquals(local + "/mirror", ExParts.mirror(a));
            assertEquals("Не удалось скачать пробную часть: нет такого файла: " + local + "/own/x.tar",
                    ExParts.fetch(a, part, null));
            assertEquals(List.of("/mirror/x.tar", "/own/x.tar"), asked);
            // A newly built ExScreen shows the mirror, so the value outlived the first screen.
            assertEquals(local + "/mirror", find(new ExScreen(a), EditText.class).getText().toString());

            asked.clear();
            field.setText("");
            assertEquals("", ExParts.mirror(a));
            ExParts.fetch(a, part, null);
            assertEquals(List.of("/own/x.tar"), asked);
        } finally {
            server.stop(0);
        }
    }
}
