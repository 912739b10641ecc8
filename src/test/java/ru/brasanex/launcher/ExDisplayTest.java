/*
 * Drives ExDisplay's private Client over a fake LocalSocket. The test writes Wayland requests as
 * wire bytes into a pipe the client reads, captures every byte it answers, then decodes those
 * events to check registry globals, shm formats, configure, buffer release and id deletion. It
 * also checks that a failed write at the end still closes the socket and drops the picture.
 */
package ru.brasanex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.LocalSocket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExDisplayTest {
    private final PipedOutputStream game = new PipedOutputStream();
    private final ByteArrayOutputStream answers = new ByteArrayOutputStream();
    /**
     * gone makes the fake socket's writes throw and closed records that the client closed it; both
     * are read across threads, hence volatile.
     */
    private volatile boolean gone, closed;

    /** A game's requests in wire bytes reach the display's handlers, and it draws. */
    @Test public void gameConnectsBindsAndDraws() throws Exception {
        Map<String, String> env = new HashMap<>();
        Ex.environment(RuntimeEnvironment.getApplication(), env);
        assertEquals(env.get("WAYLAND_DISPLAY"), ExDisplay.SOCKET_NAME);

        File shm = File.createTempFile("shm", null);
        // 32 zero bytes: a 4x2 buffer of four-byte pixels, shared as the game's pool.
        try (FileOutputStream o = new FileOutputStream(shm)) { o.write(new byte[4 * 4 * 2]); }
        FileDescriptor fd = new FileInputStream(shm).getFD();
        // The 64 KiB pipe buffer lets send write all requests without waiting for the client to
        // read.
        PipedInputStream in = new PipedInputStream(game, 1 << 16);
        // Robolectric opens no LocalSocket; the client reads and writes these streams instead.
        LocalSocket socket = new LocalSocket() {
            boolean given;
            @Override public InputStream getInputStream() { return in; }
            @Override public OutputStream getOutputStream() {
                return new OutputStream() {
                    @Override public void write(int b) throws java.io.IOException {
                        if (gone) throw new java.io.IOException("Broken pipe");
                        answers.write(b);
                    }
                };
            }
            // The shm descriptor is handed over once, to the first call; later calls get null.
            @Override public FileDescriptor[] getAncillaryFileDescriptors() {
                if (given) return null;
                given = true;
                return new FileDescriptor[] {fd};
            }
            @Override public void close() { closed = true; }
        };
        ExDisplay display = new ExDisplay(shm.getParentFile(), ExActivity.GAME_WIDTH, ExActivity.GAME_HEIGHT, null);
        // Client is a private nested Runnable, so it is made by reflection with its outer
        // ExDisplay.
        Constructor<?> make = Class.forName("ru.brasanex.launcher.ExDisplay$Client")
                .getDeclaredConstructor(ExDisplay.class, LocalSocket.class);
        make.setAccessible(true);
        Thread client = new Thread((Runnable) make.newInstance(display, socket));
        client.start();

        send(1, 1, 2);                          // wl_display.get_registry -> 2
        send(2, 0, 1, "wl_compositor", 4, 3);   // wl_registry.bind -> 3
        send(2, 0, 2, "wl_shm", 1, 4);
        send(2, 0, 5, "xdg_wm_base", 2, 5);
        send(3, 0, 6);                          // create_surface -> 6
        send(5, 2, 7, 6);                       // get_xdg_surface -> 7
        send(7, 1, 8);                          // get_toplevel -> 8
        send(6, 6);                             // commit: configure
        send(4, 0, 9, 32);                      // wl_shm.create_pool(fd) -> 9
        send(9, 0, 10, 0, 4, 2, 16, 1);         // create_buffer 4x2 XRGB -> 10
        send(6, 1, 10, 0, 0);                   // attach
        send(6, 6);                             // commit: copy
        for (int i = 0; i < 100 && !display.hasPicture(); i++) Thread.sleep(20);
        assertTrue(display.hasPicture());
        int before = answers.size();
        send(10, 0);                            // wl_buffer.destroy: the id is handed back
        // Waits until the display writes something back after the destroy.
        for (int i = 0; i < 100 && answers.size() == before; i++) Thread.sleep(20);
        // The game goes away while the display answers it: the connection is still released.
        gone = true;
        send(1, 0, 11);                         // wl_display.sync
        // Joining within five seconds with closed set shows the client ends and closes the socket
        // even though its reply failed.
        client.join(5000);
        assertTrue(closed);
        assertFalse(display.hasPicture());
        game.close();

        List<String> said = new ArrayList<>();
        ByteBuffer b = ByteBuffer.wrap(answers.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        while (b.remaining() >= 8) {
            int id = b.getInt(), word = b.getInt();
            // The second word holds the message size in its high 16 bits and the opcode in its low
            // 16; the body is the size minus the 8 header bytes.
            byte[] body = new byte[(word >>> 16) - 8];
            b.get(body);
            ByteBuffer a = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
            String line = id + "." + (word & 0xFFFF);
            if (id == 2) {
                // wl_registry.global: name, interface, version
                int name = a.getInt();
                // The string length counts its terminating NUL, which is left out here.
                byte[] s = new byte[a.getInt() - 1];
                a.get(s);
                line += " " + name + " " + new String(s, StandardCharsets.UTF_8);
            } else if (body.length > 0) {
                // Other events are reduced to their first 32-bit argument.
                line += " " + a.getInt();
            }
            said.add(line);
        }
        assertTrue(said.toString(), said.contains("2.0 2 wl_shm") && said.contains("2.0 5 xdg_wm_base"));
        // wl_shm.format ARGB and XRGB, the toplevel's configure, then wl_buffer.release.
        assertTrue(said.toString(), said.contains("4.0 0") && said.contains("4.0 1"));
        assertTrue(said.toString(), said.contains("8.0 800") && said.contains("10.0"));
        // Opcode 1 on the display object is delete_id, carrying the destroyed buffer's id 10.
        assertTrue(said.toString(), said.contains("1.1 10"));
    }

    /**
     * Encodes one request: object id, a size-and-opcode word patched in last, integers as they
     * are, and strings with their length including the NUL, zero-padded to four bytes.
     */
    private void send(int id, int op, Object... args) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(id).putInt(0);
        for (Object o : args) {
            if (o instanceof Integer) { b.putInt((Integer) o); continue; }
            byte[] s = ((String) o).getBytes(StandardCharsets.UTF_8);
            // 4 - len % 4 is never zero, so it always supplies the NUL: "wl_shm" has 6 bytes and
            // gets 2, total 8; an 8-byte string gets 4.
            b.putInt(s.length + 1).put(s).put(new byte[4 - s.length % 4]);
        }
        // Size counts the whole message with its header, e.g. 12 for get_registry.
        b.putInt(4, (b.position() << 16) | op);
        game.write(b.array(), 0, b.position());
    }
}
