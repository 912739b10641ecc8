package ru.brasanex.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The game's own little window.
 *
 * A minimal Wayland compositor on a local socket. The game draws into shared memory; we copy
 * that memory into a Bitmap and paint it, and input is sent back to the game as pointer and
 * keyboard events.
 *
 * It speaks the Wayland wire protocol, which is a small binary format, written out by hand here.
 */
final class ExDisplay {

    interface Watcher {
        void say(String line);
        void changed();
    }

    private static final int LOCK_BIT = 2;

    private final Watcher watcher;
    private final File runDir;
    private final int screenW, screenH;

    private final List<Client> clients = new ArrayList<>();
    /** Mapped windows. List order is the draw order. */
    private final List<Wnd> stack = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private LocalServerSocket server;
    private LocalSocket bound;
    private Thread acceptor;
    private volatile boolean running;

    /** The keymap file handed to every keyboard, and its size including the trailing zero. */
    private File keymapFile;
    private int keymapSize;

    /** Modifier state, event serial and the absolute pointer position. */
    private int modifiers, serial, pointerX, pointerY;
    /** Lock state (Caps Lock) sent along with the modifiers. */
    private int lockedModifiers;

    /** Counts copied frames of subsurfaces and secondary windows. */
    private volatile int gameFrames;

    ExDisplay(File runDir, int screenW, int screenH, Watcher watcher) {
        this.runDir = runDir;
        this.screenW = screenW;
        this.screenH = screenH;
        this.watcher = watcher;
    }

    int width() { return screenW; }
    int height() { return screenH; }

    // -------------------------------------------------------------------------------- lifecycle

    String start() {
        try {
            File socket = new File(runDir, ExDisplay.SOCKET_NAME);
            if (socket.exists() && !socket.delete())
                return "старый сокет экрана не удаляется: " + socket;

            // Build the keymap once, up front, so it is ready before any keyboard asks for it.
            keymapFile = new File(runDir, "keymap.xkb");
            byte[] km = ExKeymap.text().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            try (FileOutputStream out = new FileOutputStream(keymapFile)) {
                out.write(km);
                out.write(0);
            }
            keymapSize = km.length + 1;

            bound = new LocalSocket(LocalSocket.SOCKET_STREAM);
            bound.bind(new LocalSocketAddress(socket.getAbsolutePath(),
                    LocalSocketAddress.Namespace.FILESYSTEM));
            server = new LocalServerSocket(bound.getFileDescriptor());
            running = true;
            acceptor = new Thread(this::accept, "ex-display");
            acceptor.start();
            say("" + socket.getAbsolutePath()
                    + " (" + screenW + "" + screenH + ")");
            return null;
        } catch (Exception e) {
            stop();
            return "экран не открылся: " + e;
        }
    }

    private void accept() {
        while (running) {
            try {
                Client client = new Client(server.accept());
                synchronized (clients) { clients.add(client); }
                new Thread(client, "ex-client").start();
                say("Игра подключилась к экрану.");
            } catch (Exception e) {
                if (running) say("" + e);
                return;
            }
        }
    }

    void stop() {
        running = false;
        List<Client> snap;
        synchronized (clients) { snap = new ArrayList<>(clients); clients.clear(); }
        for (Client c : snap) c.close();
        synchronized (stack) { stack.clear(); }
        try { if (server != null) server.close(); } catch (Exception ignored) {}
        try { if (bound != null) bound.close(); } catch (Exception ignored) {}
        server = null;
        bound = null;
    }

    private void say(String s) { if (watcher != null) watcher.say(s); }
    private void changed() { if (watcher != null) watcher.changed(); }

    // -------------------------------------------------------------------------------- drawing

    int gameFrames() { return gameFrames; }
    boolean hasPicture() { synchronized (stack) { for (Wnd w : stack) if (w.bitmap != null) return true; } return false; }

    String title() {
        synchronized (stack) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                Wnd w = stack.get(i);
                if (w.title != null) return w.title;
            }
        }
        return null;
    }

    /** Paint the game's windows, scaled and centred, preserving its aspect. */
    void paint(Canvas canvas, int viewW, int viewH) {
        canvas.drawColor(0xFF000000);
        float s = Math.min((float) viewW / screenW, (float) viewH / screenH);
        int offX = (viewW - Math.round(screenW * s)) / 2, offY = (viewH - Math.round(screenH * s)) / 2;

        synchronized (stack) {
            for (Wnd w : stack) {
                Bitmap b = w.bitmap;
                if (b == null || b.isRecycled()) continue;
                int x = w.originX(), y = w.originY();
                Rect dst = new Rect(offX + Math.round(x * s), offY + Math.round(y * s),
                        offX + Math.round((x + w.showW()) * s), offY + Math.round((y + w.showH()) * s));
                canvas.drawBitmap(b, null, dst, paint);
            }
        }
    }

    /**
     * The game screen alone, composed from the visible windows.
     *
     * Two buffers are returned round-robin, so the previous frame is not overwritten while
     * the next one is composed.
     */
    private final android.graphics.Bitmap[] screens = new android.graphics.Bitmap[2];
    private int screenTurn;

    android.graphics.Bitmap compose() {
        screenTurn ^= 1;
        android.graphics.Bitmap out = screens[screenTurn];
        if (out == null) { out = android.graphics.Bitmap.createBitmap(screenW, screenH, android.graphics.Bitmap.Config.ARGB_8888); screens[screenTurn] = out; }
        Canvas c = new Canvas(out);
        c.drawColor(0xFF000000);
        synchronized (stack) {
            for (Wnd w : stack) {
                android.graphics.Bitmap b = w.bitmap;
                if (b == null || b.isRecycled()) continue;
                int x = w.originX(), y = w.originY();
                c.drawBitmap(b, null, new Rect(x, y, x + w.showW(), y + w.showH()), paint);
            }
        }
        return out;
    }

    /** Convert a point on the device screen to the game's own coordinates. */
    int[] toGame(float tx, float ty, int viewW, int viewH) {
        float s = Math.min((float) viewW / screenW, (float) viewH / screenH);
        int offX = (viewW - Math.round(screenW * s)) / 2, offY = (viewH - Math.round(screenH * s)) / 2;
        return new int[]{ Math.max(0, Math.min(screenW - 1, Math.round((tx - offX) / s))),
                          Math.max(0, Math.min(screenH - 1, Math.round((ty - offY) / s))) };
    }

    // -------------------------------------------------------------------------------- input
    // Every call here goes out to the game as if it had come from a real device.

    void pointerMove(int x, int y) {
        Wnd w = focused();
        // Under a pointer lock only relative motion is sent.
        if (w != null && w.client.lockedPointer != 0) return;
        pointerX = x;
        pointerY = y;
        if (w != null && w.client.pointer != 0) {
            Client c = w.client;
            int t = (int) SystemClock.uptimeMillis();
            c.enterPointer(w);
            c.send(new Msg(c.pointer, 2).putUint(t)
                    .putFixed(x - w.originX()).putFixed(y - w.originY()));
            c.pointerFrame();
        }
    }

    /** Send the game a relative movement, as used while the pointer is locked. */
    void relativeMove(int dx, int dy) {
        Wnd w = focused();
        if (w == null || w.client.pointer == 0) return;
        Client c = w.client;
        c.enterPointer(w); // the game must know the pointer is over it
        if (c.relativePointer != 0) {
            // zwp_relative_pointer_v1.relative_motion: utime_hi, utime_lo, dx, dy, dx_unaccel,
            // dy_unaccel. Times are in microseconds.
            long micros = SystemClock.uptimeMillis() * 1000L;
            c.send(new Msg(c.relativePointer, 0)
                    .putUint((int) (micros >>> 32)).putUint((int) micros)
                    .putFixed(dx).putFixed(dy).putFixed(dx).putFixed(dy));
        }
        if (c.lockedPointer == 0) {
            // Only when the cursor is not locked may its absolute position move.
            pointerX = Math.max(0, Math.min(screenW - 1, pointerX + dx));
            pointerY = Math.max(0, Math.min(screenH - 1, pointerY + dy));
            c.send(new Msg(c.pointer, 2).putUint((int) SystemClock.uptimeMillis())
                    .putFixed(pointerX - w.originX()).putFixed(pointerY - w.originY()));
        }
        c.pointerFrame();
    }

    /** Is the game holding the cursor at the moment? */
    boolean locked() { Wnd w = focused(); return w != null && w.client.lockedPointer != 0; }

    void pointerButton(int button, boolean down) {
        Wnd w = focused();
        if (w == null || w.client.pointer == 0) return;
        Client c = w.client;
        c.enterPointer(w);
        c.send(new Msg(c.pointer, 3).putUint(++serial)
                .putUint((int) SystemClock.uptimeMillis()).putUint(button)
                .putUint(down ? 1 : 0));
        c.pointerFrame();
    }

    /** Scroll the wheel one step on the vertical axis (axis 0). */
    void wheel(boolean up) {
        Wnd w = focused();
        if (w == null || w.client.pointer == 0) return;
        Client c = w.client;
        c.enterPointer(w);
        int t = (int) SystemClock.uptimeMillis();
        c.send(new Msg(c.pointer, 6).putUint(0)); // axis_source: wheel
        c.send(new Msg(c.pointer, 4).putUint(t).putUint(0).putFixed(up ? -10.0 : 10.0));
        c.send(new Msg(c.pointer, 8).putUint(0).putInt(up ? -1 : 1)); // axis_discrete
        c.pointerFrame();
    }

    /** Press or release a logical key. Modifiers are accounted for, the keymap is ours. */
    boolean key(String name, boolean down) {
        int code = ExKeymap.code(name);
        if (code < 0) return false;

        int bit = ExKeymap.modifierBit(name);
        if (bit == LOCK_BIT) {
            // Caps lock is a latch: it flips on the press and stays.
            if (down) lockedModifiers ^= LOCK_BIT;
        } else if (bit != 0) {
            modifiers = down ? modifiers | bit : modifiers & ~bit;
        }
        Wnd w = focused();
        if (w == null || w.client.keyboard == 0) return false;

        Client c = w.client;
        c.enterKeyboard(w);
        // The modifier state goes out before the key itself.
        if (bit != 0) {
            c.send(new Msg(c.keyboard, 4).putUint(++serial)
                    .putUint(modifiers).putUint(0).putUint(lockedModifiers).putUint(0));
        }
        // wl_keyboard.key: serial, time, key, state
        c.send(new Msg(c.keyboard, 3).putUint(++serial)
                .putUint((int) SystemClock.uptimeMillis()).putUint(code - 8).putUint(down ? 1 : 0));
        return true;
    }

    /** What holds focus: the topmost mapped window. Stacking order is draw order. */
    private Wnd focused() {
        synchronized (stack) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                Wnd w = stack.get(i);
                if (w.bitmap != null && w.drawable() && w.client.alive) {
                    return w;
                }
            }
        }
        return null;
    }

    // -------------------------------------------------------------------------------- one client

    static final String SOCKET_NAME = "ex-0";

    private final class Client implements Runnable {
        private final LocalSocket socket;
        private final InputStream in;
        private final OutputStream out;
        private final Map<Integer, Res> objects = new ConcurrentHashMap<>();
        /** File descriptors received with the messages, in arrival order. */
        private final java.util.ArrayDeque<java.io.FileDescriptor> inbox = new java.util.ArrayDeque<>();
        int pointer, keyboard, relativePointer, lockedPointer, confinedPointer;
        /** What the pointer and the keyboard are currently over. */
        private Wnd pointerIn, keyboardIn;
        /** Time of the last answered frame callback. */
        private long lastFrameCallback;
        /** False once the connection is gone: stop talking to it. */
        volatile boolean alive = true;
        private volatile boolean closed;

        Client(LocalSocket s) throws Exception {
            socket = s;
            in = s.getInputStream();
            out = s.getOutputStream();
            // Every client starts with the display object. It always has object id 1.
            Res display = new Res();
            display.id = 1;
            display.iface = "wl_display";
            display.version = 1;
            objects.put(1, display);
        }

        @Override public void run() {
            byte[] header = new byte[8];
            try {
                while (alive && readFully(header, 0, 8)) {
                    ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                    int objectId = h.getInt();
                    int word = h.getInt();
                    int opcode = word & 0xFFFF;
                    int size = (word >>> 16) & 0xFFFF;
                    if (size < 8 || size > 1 << 20) {
                        say("экран: сообщение странной длины " + size);
                        return; // the framing is lost - this cannot be resynchronised
                    }
                    byte[] body = new byte[size - 8];
                    if (!readFully(body, 0, body.length)) return;
                    ByteBuffer args = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);

                    Res obj = objects.get(objectId);
                    if (obj == null) continue; // unknown object: skip the message
                    try {
                        dispatch(obj, opcode, args);
                    } catch (Exception e) {
                        // One bad message must not cost us the connection.
                        say("" + obj.iface + "" + opcode + ""
                                + e);
                    }
                }
            } catch (Exception e) {
                if (alive) say("экран: связь с игрой оборвалась (" + e + ")");
            } finally {
                close();
            }
        }

        private boolean readFully(byte[] buf, int off, int len) throws Exception {
            int done = 0;
            while (done < len) {
                int n = in.read(buf, off + done, len - done);
                // Descriptors arrive as ancillary data; queue them as they come.
                java.io.FileDescriptor[] fds = socket.getAncillaryFileDescriptors();
                if (fds != null) for (java.io.FileDescriptor fd : fds) if (fd != null) inbox.add(fd);
                if (n <= 0) return false;
                done += n;
            }
            return true;
        }

        synchronized void send(Msg m) {
            if (!alive) return; // the socket is gone; talking again would only raise a new error
            try { out.write(m.bytes()); out.flush(); }
            catch (Exception e) { alive = false; }
        }

        /** Send a message that carries a file descriptor, with it riding along. */
        synchronized void sendWithFd(Msg m, java.io.FileDescriptor fd) {
            if (!alive) return;
            try {
                socket.setFileDescriptorsForSend(new java.io.FileDescriptor[] { fd });
                out.write(m.bytes());
                out.flush();
                socket.setFileDescriptorsForSend(null);
            } catch (Exception e) {
                alive = false;
            }
        }

        /** Give it up - close the socket, forget everything, free the shared memory. */
        void close() {
            // A failed write has already cleared alive; closed keeps the release to a single run.
            if (closed) return;
            closed = true;
            alive = false;
            synchronized (stack) {
                for (int i = stack.size() - 1; i >= 0; i--) if (stack.get(i).client == this) stack.remove(i);
            }
            for (Res r : objects.values()) if (r.pool != null) r.pool.close();
            try { socket.close(); } catch (Exception ignored) {}
            synchronized (clients) { clients.remove(this); }
            changed();
        }

        private Res make(int id, String iface, int version) {
            Res r = new Res(); r.id = id; r.iface = iface; r.version = version;
            objects.put(id, r);
            return r;
        }

        private void drop(Res r) {
            objects.remove(r.id);
            // Ids are unsigned: the game's own ids lie below the server's range from 0xFF000000.
            if (Integer.compareUnsigned(r.id, 0xFF000000) < 0) send(new Msg(1, 1).putUint(r.id)); // wl_display.delete_id
        }

        void pointerFrame() {
            if (pointer != 0) send(new Msg(pointer, 5));
        }

        /** Leave/enter transitions: the game only listens if the pointer is over it. */
        void enterPointer(Wnd target) {
            if (pointer == 0 || pointerIn == target) return;
            if (pointerIn != null) send(new Msg(pointer, 1).putUint(++serial).putUint(pointerIn.surfaceId));
            pointerIn = target;
            send(new Msg(pointer, 0).putUint(++serial).putUint(target.surfaceId)
                    .putFixed(pointerX - target.originX()).putFixed(pointerY - target.originY()));
        }

        void enterKeyboard(Wnd target) {
            if (keyboard == 0 || keyboardIn == target) return;
            if (keyboardIn != null) send(new Msg(keyboard, 2).putUint(++serial).putUint(keyboardIn.surfaceId));
            keyboardIn = target;
            send(new Msg(keyboard, 1).putUint(++serial).putUint(target.surfaceId).arr(new byte[0]));
            send(new Msg(keyboard, 4).putUint(++serial)
                    .putUint(modifiers).putUint(0).putUint(lockedModifiers).putUint(0));
        }

        // ---------------------------------------------------------------- dispatch

        private void dispatch(Res o, int op, ByteBuffer b) throws Exception {
            switch (o.iface) {
                case "wl_display": display(op, b); break;
                case "wl_registry": if (op == 0) bind(b); break;
                case "wl_compositor": compositor(op, b); break;
                case "wl_shm": shm(op, b); break;
                case "wl_shm_pool": shmPool(o, op, b); break;
                case "wl_buffer": if (op == 0) buffer(o); break;
                case "wl_surface": surface(o, op, b); break;
                case "wl_region": if (op == 0) drop(o); break;
                case "wl_seat": seat(op, b); break;
                case "wl_pointer": if (op == 0) setCursor(b); else if (op == 1) { pointer = 0; drop(o); } break;
                case "wl_keyboard": if (op == 0) { keyboard = 0; drop(o); } break;
                case "wl_output": if (op == 0) drop(o); break; // release
                case "xdg_wm_base": wmBase(o, op, b); break;
                case "xdg_positioner": positioner(o, op, b); break;
                case "xdg_surface": xdgSurface(o, op, b); break;
                case "xdg_toplevel": toplevel(o, op, b); break;
                case "xdg_popup": if (op == 0) drop(o); break;
                case "wp_viewporter":
                    // get_viewport(new id, wl_surface): map the window we already know about.
                    if (op == 0) drop(o);
                    else if (op == 1) {
                        int vp = b.getInt(); int surf = b.getInt();
                        Res r = objects.get(surf);
                        Res vpo = make(vp, "wp_viewport", 1);
                        if (r != null) vpo.window = r.window;
                    }
                    break;
                case "wp_viewport": viewport(o, op, b); break;
                case "wl_subcompositor": subcompositor(o, op, b); break;
                case "wl_subsurface": subsurface(o, op, b); break;
                case "zwp_relative_pointer_manager_v1":
                    if (op == 0) drop(o);
                    else if (op == 1) { relativePointer = b.getInt(); make(relativePointer, "zwp_relative_pointer_v1", 1); }
                    break;
                case "zwp_relative_pointer_v1": if (op == 0) { relativePointer = 0; drop(o); } break;
                case "zwp_pointer_constraints_v1": constraints(o, op, b); break;
                case "zwp_locked_pointer_v1": if (op == 0) { lockedPointer = 0; drop(o); } break;
                case "zwp_confined_pointer_v1": if (op == 0) { confinedPointer = 0; drop(o); } break;
                default: break; // unknown objects are simply ignored
            }
        }

        /** The game asks to hold the cursor; from then on it gets relative motion. */
        private void constraints(Res o, int op, ByteBuffer b) {
            if (op == 0) { drop(o); return; }
            // lock_pointer / confine_pointer (new_id, surface, pointer, region, lifetime).
            // We grant whatever is asked.
            if (op == 1) {
                int id = b.getInt();
                make(id, "zwp_locked_pointer_v1", 1);
                lockedPointer = id;
                send(new Msg(id, 0)); // locked
                say("игра заперла указатель — смотрим по сторонам сдвигами");
            } else if (op == 2) {
                int id = b.getInt();
                make(id, "zwp_confined_pointer_v1", 1);
                confinedPointer = id;
                send(new Msg(id, 0)); // confined
            }
        }

        // wl_display: 0 sync, 1 get_registry
        private void display(int op, ByteBuffer b) {
            if (op == 0) {
                int cb = b.getInt();
                send(new Msg(cb, 0).putUint(++serial)); // wl_callback.done
                send(new Msg(1, 1).putUint(cb));        // wl_display.delete_id
            } else if (op == 1) {
                int reg = b.getInt();
                make(reg, "wl_registry", 1);
                for (Global g : GLOBALS) {
                    send(new Msg(reg, 0).putUint(g.name).putString(g.iface).putUint(g.version));
                }
            }
        }

        // wl_registry 0 bind: name, interface(s), version, new_id(n)
        private void bind(ByteBuffer b) {
            b.getInt();
            String iface = string(b);
            int version = b.getInt();
            int id = b.getInt();
            Global g = null;
            for (Global x : GLOBALS) if (x.iface.equals(iface)) { g = x; break; }
            if (g == null) {
                // Silently binding here would only postpone the real failure. Say where it is.
                say("экран: у нас не спрашивали про " + iface);
            }
            if (g != null) version = Math.min(g.version, version);
            make(id, iface, version);
            if ("wl_shm".equals(iface)) {
                send(new Msg(id, 0).putUint(0));
                send(new Msg(id, 0).putUint(1));
            } else if ("wl_seat".equals(iface)) {
                send(new Msg(id, 0).putUint(3));      // capabilities: pointer + keyboard (no touch)
                if (version >= 2) send(new Msg(id, 1).putString("")); // seat.name
            } else if ("wl_output".equals(iface)) {
                send(new Msg(id, 0).putInt(0).putInt(0).putInt(screenW / 4).putInt(screenH / 4)
                        .putInt(0).putString("").putString("").putInt(0)); // geometry(x,y,mm,mm,subpixel,make,model,transform)
                send(new Msg(id, 1).putUint(3).putInt(screenW).putInt(screenH).putInt(60000)); // mode
                if (version >= 2) { send(new Msg(id, 3).putInt(1)); send(new Msg(id, 2)); }     // scale, done
            }
        }

        // wl_compositor: 0 create_surface, 1 create_region
        private void compositor(int op, ByteBuffer b) {
            if (op == 0) {
                int id = b.getInt();
                Res r = make(id, "wl_surface", 4);
                r.window = new Wnd(this, id);
            } else if (op == 1) {
                make(b.getInt(), "wl_region", 1);
            }
        }

        // wl_shm: 0 create_pool(new id, fd, size)
        private void shm(int op, ByteBuffer b) {
            if (op != 0) return;
            int id = b.getInt();
            int size = b.getInt();
            java.io.FileDescriptor fd = inbox.poll();
            Res pool = make(id, "wl_shm_pool", 1);
            if (fd == null) { say("экран: игра просит память, но не дала её."); return; }
            Pool p = new Pool();
            p.stream = new FileInputStream(fd);
            p.channel = p.stream.getChannel();
            p.remap(size);
            pool.pool = p;
        }

        // wl_shm_pool: 0 create_buffer, 1 destroy, 2 resize(size)
        private void shmPool(Res pool, int op, ByteBuffer b) {
            if (op == 0) {
                int id = b.getInt();
                Buf buf = new Buf();
                buf.pool = pool.pool;
                buf.offset = b.getInt();
                buf.width = b.getInt();
                buf.height = b.getInt();
                buf.stride = b.getInt();
                buf.format = b.getInt();
                buf.id = id;
                if (buf.pool != null) buf.pool.refs++;
                make(id, "wl_buffer", 1).buffer = buf;
            } else if (op == 1) {
                if (pool.pool != null) pool.pool.release();
                drop(pool);
            } else if (op == 2 && pool.pool != null) {
                pool.pool.remap(b.getInt());
            }
        }

        private void buffer(Res o) {
            // destroy(): release our hold on the pool.
            Buf b = o.buffer;
            if (b != null) {
                b.dead = true;
                if (b.pool != null) b.pool.release();
                // The bitmap holds its own copy of the pixels, so it stays; only pending
                // references to the destroyed buffer are cleared.
                synchronized (stack) {
                    for (Wnd w : stack) if (w.pending == b) w.pending = null;
                }
            }
            drop(o);
        }

        // wl_pointer.set_cursor(serial, surface, hotx, hoty) - we never draw the game's cursor.
        private void setCursor(ByteBuffer b) {
            b.getInt();
            int surface = b.getInt();
            Res r = objects.get(surface);
            if (r != null && r.window != null) {
                // This surface is the game's cursor image: keep it off the screen.
                r.window.cursor = true;
                synchronized (stack) { stack.remove(r.window); }
            }
        }

        // wp_viewport: 0 destroy, 1 set_source(x,y,w,h), 2 set_destination(w,h)
        // set_source values are wl_fixed.
        private void viewport(Res o, int op, ByteBuffer b) {
            if (op == 0) { if (o.window != null) { o.window.srcW = o.window.srcH = o.window.dstW = o.window.dstH = 0; } drop(o); return; }
            if (o.window == null) return;
            if (op == 1) {
                o.window.srcX = b.getInt() >> 8; o.window.srcY = b.getInt() >> 8;
                o.window.srcW = b.getInt() >> 8; o.window.srcH = b.getInt() >> 8;
            } else if (op == 2) {
                o.window.dstW = b.getInt(); o.window.dstH = b.getInt();
            }
        }

        // wl_subcompositor: 0 destroy, 1 get_subsurface(new, surface, parent)
        private void subcompositor(Res o, int op, ByteBuffer b) {
            if (op == 0) { drop(o); return; }
            if (op != 1) return;
            int id = b.getInt();
            Res sub = objects.get(b.getInt());
            Res parent = objects.get(b.getInt());
            Res subsurfaceObject = make(id, "wl_subsurface", 1);
            if (sub == null || sub.window == null) return;
            subsurfaceObject.window = sub.window;
            if (parent != null && parent.window != null && parent.window != sub.window)
                sub.window.parent = parent.window;
        }

        // wl_subsurface: 0 destroy, 1 set_position(x, y), 2 place_above, 3 place_below, 4 desync
        private void subsurface(Res o, int op, ByteBuffer b) {
            if (op == 0) {
                if (o.window != null) { o.window.parent = null; synchronized (stack) { stack.remove(o.window); } }
                drop(o);
                changed(); // the layout underneath has changed
                return;
            }
            if (op != 1 || o.window == null) return;
            o.window.x = b.getInt();
            o.window.y = b.getInt();
            changed();
        }

        // wl_surface: 0 destroy, 1 attach(buffer, x, y), 3 frame(cb), 6 commit
        private void surface(Res o, int op, ByteBuffer b) {
            Wnd w = o.window;
            switch (op) {
                case 0:
                    // Take the window off the screen before dropping the object.
                    synchronized (stack) { stack.remove(w); }
                    drop(o);
                    changed();
                    break;
                case 1: {
                    int bufId = b.getInt();
                    Res bo = objects.get(bufId);
                    // attach(buffer, x, y) does not change the contents until commit. A NULL
                    // buffer is a real request: it unmaps the surface. We remember it as such.
                    w.pending = bo == null ? null : bo.buffer;
                    w.pendingSet = true;
                    break;
                }
                case 3: {
                    // The callback is only answered after the next commit.
                    int cb = b.getInt();
                    make(cb, "wl_callback", 1);
                    synchronized (w.frames) { w.frames.add(cb); }
                    break;
                }
                case 6:
                    commit(w);
                    break;
                default:
                    break;
            }
        }

        private void commit(Wnd w) {
            if (w.xdgSurface != 0 && !w.configured) {
                // First commit of an xdg surface: configure it.
                configure(w);
                frames(w);
                return;
            }
            Buf attached = w.pending;
            boolean removed = w.pendingSet && attached == null;   // NULL buffer = to be hidden
            w.pendingSet = false;
            // A buffer destroyed while it was in flight must not be read: its pool is gone.
            boolean fresh = attached != null && !attached.dead && attached.pool != null
                    && attached.pool.map != null;
            if (removed) {
                w.bitmap = null;
                synchronized (stack) { stack.remove(w); } // hidden - not focus, not the frame
                frames(w);
                changed();
                return;
            }
            w.pending = null;
            if (fresh) copy(w, attached);
            if (fresh && !attached.dead) send(new Msg(attached.id, 0)); // wl_buffer.release
            frames(w);
            if (fresh) changed();
        }

        /** wl_surface.frame callbacks: the game uses them as its frame clock. */
        private void frames(Wnd w) {
            List<Integer> cbs;
            synchronized (w.frames) {
                if (w.frames.isEmpty()) return;
                cbs = new ArrayList<>(w.frames);
                w.frames.clear();
            }
            // Pace the callbacks to at most one batch every 16 ms.
            long now = SystemClock.uptimeMillis();
            long wait = 16 - (now - lastFrameCallback);
            if (wait > 0) try { Thread.sleep(wait); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            lastFrameCallback = SystemClock.uptimeMillis();
            for (int cb : cbs) {
                // wl_callback.done(time)
                send(new Msg(cb, 0).putUint((int) SystemClock.uptimeMillis()));
                send(new Msg(1, 1).putUint(cb)); // and straight away delete_id
            }
        }

        private void copy(Wnd w, Buf b) {
            int ox, oy, ow, oh;
            ox = w.srcW > 0 ? Math.max(0, w.srcX) : 0;
            oy = w.srcH > 0 ? Math.max(0, w.srcY) : 0;
            ow = w.srcW > 0 ? w.srcW : b.width;
            oh = w.srcH > 0 ? w.srcH : b.height;
            ow = Math.min(ow, b.width - ox);
            oh = Math.min(oh, b.height - oy);
            if (ow <= 0 || oh <= 0) return;
            if (ow > 2560 || oh > 1440 || (long) ow * oh > 3686400L) return;
            Bitmap bmp = w.bitmap;
            if (bmp == null || bmp.getWidth() != ow || bmp.getHeight() != oh) {
                bmp = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888);
            }
            java.nio.MappedByteBuffer map = b.pool.map;
            // Reuse the pixel array between frames.
            int[] px = w.pixels;
            if (px == null || px.length != ow * oh) px = w.pixels = new int[ow * oh];
            // Read the mapping as little-endian ints.
            ByteBuffer src = map.duplicate();
            ((Buffer) src).clear();
            src.order(ByteOrder.LITTLE_ENDIAN);
            IntBuffer ints = src.asIntBuffer();
            for (int row = 0; row < oh; row++) {
                int startByte = b.offset + (row + oy) * b.stride + ox * 4;
                if (startByte < 0 || (startByte & 3) != 0 || startByte + ow * 4 > map.capacity()) return;
                ints.position(startByte >>> 2);
                ints.get(px, row * ow, ow);
            }
            if (b.format == 1) {
                // XRGB: an undefined byte instead of alpha - it must be made opaque.
                for (int i = 0; i < px.length; i++) px[i] |= 0xFF000000;
            }
            synchronized (stack) {
                // The bitmap is read by the drawing thread, so write it under the stack lock.
                bmp.setPixels(px, 0, ow, 0, 0, ow, oh);
                w.bitmap = bmp;
            }
            // Frames of subsurfaces and secondary windows are counted.
            if (w.parent != null || !w.primary) gameFrames++;
            if (!w.reported && ow >= 320) {
                w.reported = true;
                say("" + ow + "" + oh
                        + (b.format == 1 ? " без прозрачности" : ""));
            }
            synchronized (stack) {
                if (w.drawable() && !stack.contains(w)) stack.add(w);
            }
        }

        // -------------------------------------------------------------------- xdg-shell

        // xdg_wm_base: 0 destroy, 1 create_positioner, 2 get_xdg_surface(new, surface), 3 pong
        private void wmBase(Res o, int op, ByteBuffer b) {
            if (op == 0) drop(o);
            else if (op == 1) make(b.getInt(), "xdg_positioner", 1);
            else if (op == 2) {
                int id = b.getInt();
                int surface = b.getInt();
                Res s = objects.get(surface);
                Res xs = make(id, "xdg_surface", 1);
                if (s != null && s.window != null) { xs.window = s.window; s.window.xdgSurface = id; }
            }
        }

        // xdg_positioner requests: 0 destroy, 1 set_size(w,h), 2 set_anchor_rect(x,y,w,h),
        //   3 set_anchor(a), 4 set_gravity(g), 5 set_constraint_adjustment(c), 6 set_offset(x,y)
        private void positioner(Res o, int op, ByteBuffer b) {
            switch (op) {
                case 0: drop(o); break;
                case 1: o.sizeW = b.getInt(); o.sizeH = b.getInt(); break;
                case 2:
                    o.anchorX = b.getInt(); o.anchorY = b.getInt();
                    o.anchorW = b.getInt(); o.anchorH = b.getInt();
                    break;
                default: break;
            }
        }

        // xdg_surface: 0 destroy, 1 get_toplevel(new), 2 get_popup(new, parent, positioner),
        //   3 set_window_geometry, 4 ack_configure(serial)
        private void xdgSurface(Res o, int op, ByteBuffer b) {
            Wnd w = o.window;
            switch (op) {
                case 0: drop(o); break;
                case 1: {
                    int id = b.getInt();
                    Res top = make(id, "xdg_toplevel", 1);
                    top.window = w;
                    if (w != null) {
                        w.toplevel = id;
                        // The first toplevel the game opens is its main window.
                        w.primary = firstWindow();
                    }
                    break;
                }
                case 2: {
                    // get_popup(new id, parent, positioner). The parent is skipped.
                    int id = b.getInt();
                    b.getInt();
                    int positioner = b.getInt();
                    Res posRes = objects.get(positioner);
                    Res p = make(id, "xdg_popup", 1);
                    p.window = w;
                    if (w != null && posRes != null) {
                        w.popup = id;
                        // Put the popup under its anchor rectangle.
                        w.x = Math.max(0, posRes.anchorX);
                        w.y = Math.max(0, posRes.anchorY + posRes.anchorH);
                        p.sizeW = posRes.sizeW; p.sizeH = posRes.sizeH;
                    }
                    break;
                }
                default: break;
            }
        }

        /** True when no mapped XDG toplevel exists yet - i.e. this is the game's main window. */
        private boolean firstWindow() {
            synchronized (stack) {
                for (Wnd other : stack) if (other.toplevel != 0) return false;
                return true;
            }
        }

        private void toplevel(Res o, int op, ByteBuffer b) {
            if (op == 0) {
                if (o.window != null) { synchronized (stack) { stack.remove(o.window); } }
                drop(o);
                changed();
            } else if (op == 2 && o.window != null) {
                o.window.title = string(b);
                changed();
            }
        }

        /**
         * Send the window geometry and a serial, so the client can start drawing.
         *
         * The primary window is given the full screen size; other toplevels get 0x0 and
         * choose their own size.
         */
        private void configure(Wnd w) {
            w.configured = true;
            if (w.toplevel != 0) {
                if (w.primary) {
                    send(new Msg(w.toplevel, 0).putInt(screenW).putInt(screenH).arr(new byte[0]));
                } else {
                    send(new Msg(w.toplevel, 0).putInt(0).putInt(0).arr(new byte[0]));
                }
            }
            if (w.popup != 0) {
                // xdg_popup.configure(x, y, w, h) with the size from the positioner.
                Res pr = objects.get(w.popup);
                int pw = pr == null ? 0 : pr.sizeW, ph = pr == null ? 0 : pr.sizeH;
                send(new Msg(w.popup, 0).putInt(w.x).putInt(w.y).putInt(pw).putInt(ph));
            }
            send(new Msg(w.xdgSurface, 0).putUint(++serial)); // xdg_surface.configure(serial)
        }

        private void seat(int op, ByteBuffer b) {
            if (op == 0) { pointer = b.getInt(); make(pointer, "wl_pointer", 5); }
            else if (op == 1) {
                keyboard = b.getInt(); make(keyboard, "wl_keyboard", 5);
                // Hand the keymap over immediately.
                try {
                    FileInputStream km = new FileInputStream(keymapFile);
                    // keymap format + size go in one message; the descriptor rides on it as
                    // ancillary data.
                    sendWithFd(new Msg(keyboard, 0).putUint(1).putUint(keymapSize), km.getFD());
                    send(new Msg(keyboard, 5).putInt(25).putInt(400)); // repeat_info(rate, delay)
                    km.close();
                } catch (Exception e) { say("экран: раскладка не уехала — " + e); }
            } else if (op == 2) {
                // wl_touch: the object exists, but no touch events are ever sent.
                make(b.getInt(), "wl_touch", 5);
            }
        }
    }

    // -------------------------------------------------------------------- the tables behind all this

    /** A pool is shared memory plus how many users it has right now. */
    private static final class Pool {
        FileInputStream stream;
        FileChannel channel;
        java.nio.MappedByteBuffer map;
        int size;
        int refs = 1;

        void remap(int newSize) {
            try {
                size = newSize;
                map = channel.map(FileChannel.MapMode.READ_ONLY, 0, newSize);
                map.order(ByteOrder.LITTLE_ENDIAN);
            } catch (Exception e) {
                map = null;
            }
        }

        /** One user no longer references this pool; close it once nothing does. */
        void release() {
            if (refs > 0) refs--;
            if (refs <= 0) close();
        }

        void close() {
            try { refs = 0; map = null; if (stream != null) { stream.close(); stream = null; } } catch (Exception ignored) {}
        }
    }

    /** One buffer within a pool: where its pixels start, how big it is, in what format. */
    private static final class Buf {
        Pool pool;
        int offset, width, height, stride, format, id;
        /** Destroyed by the game. No pixels to copy from. */
        boolean dead;
    }

    /** A wl_surface together with the xdg_surface that gives it a role. */
    private final class Wnd {
        Bitmap bitmap;
        /** Pixel staging, reused frame after frame. */
        int[] pixels;
        Buf pending;          // what the game asked to show, not yet committed
        int xdgSurface;       // until this exists the window is not drawn
        int toplevel, popup;  // which role the window has taken
        int x, y;             // its position, relative to the parent if it has one
        /** wp_viewport source rectangle in buffer pixels (0 = whole buffer) */
        int srcX, srcY, srcW, srcH;
        /** wp_viewport destination size (0 = unchanged) */
        int dstW, dstH;
        /** Its parent window (wl_subsurface). The parents' x/y add to the window's origin. */
        Wnd parent;
        boolean pendingSet;   // attach was called, possibly with a NULL buffer
        boolean reported;     // the size has already been reported
        /** True only for the game's first main window. It gets the full screen size. */
        boolean primary;
        boolean cursor;     // it is the game's pointer image - never drawn

        boolean configured;
        final Client client;
        final int surfaceId;
        final List<Integer> frames = new ArrayList<>();  // wl_callback.done still owed to the game

        String title;

        boolean drawable() { return !cursor && (xdgSurface != 0 || parent != null); }

        int originX() { int x = 0, d = 0; for (Wnd w = this; w != null && d < 8; w = w.parent, d++) x += w.x; return x; }
        int originY() { int y = 0, d = 0; for (Wnd w = this; w != null && d < 8; w = w.parent, d++) y += w.y; return y; }

        /** The size the surface occupies on screen: the viewport destination if set, else
         *  the bitmap's own size. */
        int showW() { return dstW > 0 ? dstW : (bitmap == null ? 0 : bitmap.getWidth()); }
        int showH() { return dstH > 0 ? dstH : (bitmap == null ? 0 : bitmap.getHeight()); }

        Wnd(Client client, int surfaceId) { this.client = client; this.surfaceId = surfaceId; }
    }

    // -------------------------------------------------------------------------------- wire routines

    private static final class Res {
        String iface;
        int id, version;
        Pool pool;
        Buf buffer;
        Wnd window;
        /** The geometry from xdg_positioner; a popup keeps its size here too. */
        int sizeW, sizeH, anchorX, anchorY, anchorW, anchorH;
    }

    /** One outgoing message: object id, opcode and arguments, little-endian. */
    private static final class Msg {
        private final java.nio.ByteBuffer buf = java.nio.ByteBuffer
                .allocate(16384).order(ByteOrder.LITTLE_ENDIAN);
        private final int op;

        Msg(int id, int op) { this.op = op; buf.putInt(id); buf.putInt(0); } // size goes at offset 4

        Msg putUint(int v) { buf.putInt(v); return this; }
        Msg putInt(int v) { buf.putInt(v); return this; }
        /** wl_fixed: a 24.8 fixed-point number. */
        Msg putFixed(double v) { buf.putInt((int) Math.round(v * 256.0)); return this; }

        Msg putString(String s) {
            byte[] d = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            int len = d.length + 1;
            buf.putInt(len); buf.put(d); buf.put((byte) 0);
            int pad = (4 - (len & 3)) & 3;
            for (int i = 0; i < pad; i++) buf.put((byte) 0);
            return this;
        }

        /** wl_array: length, bytes, padding to four bytes. */
        Msg arr(byte[] a) {
            buf.putInt(a.length); buf.put(a);
            int pad = (4 - (a.length & 3)) & 3;
            for (int i = 0; i < pad; i++) buf.put((byte) 0);
            return this;
        }

        /** The header is written only here, when the final size is already known. */
        byte[] bytes() {
            int size = buf.position();
            buf.putInt(4, (size << 16) | op);   // the header goes back and is written over
            byte[] out = new byte[size];
            buf.rewind();
            buf.get(out);
            return out;
        }
    }

    private static final class Global {
        final int name, version;
        final String iface;
        Global(int name, String iface, int version) { this.name = name; this.iface = iface; this.version = version; }
    }

    /** The interfaces we announce in the registry. */
    private static final Global[] GLOBALS = {
            new Global(1, "wl_compositor", 4),
            new Global(2, "wl_shm", 1),
            new Global(3, "wl_seat", 5),
            new Global(4, "wl_output", 2),
            new Global(5, "xdg_wm_base", 2),
            new Global(6, "wp_viewporter", 1),
            new Global(7, "wl_subcompositor", 1),
            new Global(8, "zwp_relative_pointer_manager_v1", 1),
            new Global(9, "zwp_pointer_constraints_v1", 1),
    };

    private static String string(ByteBuffer b) {
        int len = b.getInt();
        if (len <= 0) return "";
        byte[] d = new byte[len - 1];
        b.get(d);
        b.get(); // trailing zero
        int pad = (4 - (len & 3)) & 3;
        for (int i = 0; i < pad; i++) b.get();
        return new String(d, java.nio.charset.StandardCharsets.UTF_8);
    }
}
