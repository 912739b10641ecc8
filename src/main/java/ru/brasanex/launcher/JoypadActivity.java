/*
 * Turns the phone into a game pad for a computer over a TCP link. It offers pads from an ExPads
 * layout, a key panel, tilt steering and, in portal mode, pictures from the computer behind the
 * pads. Touches become key, look and pointer messages in JSON, queued on one sender thread and
 * written with Wire to the socket's stream. A separate link thread dials the computer, sends a
 * hello with the saved code, then reads replies and pictures until the link ends. held tracks
 * pressed directions so only changes go out, and everything is released on a layout change and on
 * exit.
 */
package ru.brasanex.launcher;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * eXepad: телефон как джойстик компьютера. Пады по раскладке, панель клавиш, руль наклоном,
 * а в режиме eXeportal под падами — картинка с компьютера.
 */
public final class JoypadActivity extends Activity {
    /** TCP-порт компьютера, как у PcScreen. */
    private static final int PORT = 27185;

    /**
     * Background threads post every view update through this handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Every message to the computer goes through this one thread, so a press always arrives
     * before its release and no write happens on the main thread.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    private PadView pad;
    private PadPanel keys;
    private LinearLayout bar;
    private Tilt tilt;
    /**
     * Read once from the intent; portal mode is announced in the hello and hides the layout
     * picker.
     */
    private boolean portal;

    private ExPads.Layout layout;
    /**
     * held[control][direction], with directions in the order up, down, left, right; replaced with
     * each layout.
     */
    private boolean[][] held = new boolean[0][];

    /**
     * Shared by the main thread, the link thread and the sender thread, hence volatile.
     */
    private volatile boolean running;
    private volatile Socket socket;
    /**
     * Null until the hello has been written and null again once the link ends; send drops messages
     * while it is null.
     */
    private volatile OutputStream out;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        portal = getIntent().getBooleanExtra("portal", false);
        tilt = new Tilt(this, this::steer);
        setContentView(build());
        // The game's layout from the computer first, then the one picked here last time.
        String profile = getIntent().getStringExtra("profile");
        if (profile == null) {
            // The desktop layout is the default when nothing has been saved.
            profile = getSharedPreferences("exepad", MODE_PRIVATE).getString("profile", ExPads.DESKTOP);
        }
        applyLayout(profile);
        // Connects after the layout is in place, so the pads exist before the first reply arrives.
        connect();
    }

    private View build() {
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(0xFF000000);

        pad = new PadView(this);
        pad.useHardwareCanvas();
        pad.setSubtitle("eXepad · ищем компьютер по кабелю…");
        pad.setListener(new PadView.Listener() {
            @Override public void onControl(int control, boolean pressed, int x, int y) {
                JoypadActivity.this.control(control, pressed, x, y);
            }
            @Override public void onLook(int dx, int dy) {
                if (layout == null) return;
                // Camera look goes as relative mouse motion, at the layout's speed.
                send((byte) 109, "dx", Math.round(dx * layout.look), "dy", Math.round(dy * layout.look));
            }
            @Override public void onPointer(int x, int y, int finger, int action) {
                // A JSON failure means this pointer event is simply not sent.
                try {
                    JSONObject point = new JSONObject().put("x", x).put("y", y)
                            .put("finger", finger).put("action", action);
                    send((byte) 112, point);
                } catch (Exception ignored) { }
            }
        });
        frame.addView(pad, new FrameLayout.LayoutParams(-1, -1));

        bar = Ui.row(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackground(Ui.rounded(this, 0xB00E0E14, 10));
        bar.setPadding(Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 4));
        bar.addView(ExActivity.small(this, "⌨  Клавиши", v -> showKeys(true)));
        bar.addView(ExActivity.small(this, "✕  Выйти", v -> finish()));
        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        barLp.setMargins(0, Ui.dp(this, 6), Ui.dp(this, 8), 0);
        frame.addView(bar, barLp);

        keys = new PadPanel(this, new PadPanel.Listener() {
            @Override public void onKey(String key, boolean down) { press(key, down); }
            @Override public void onProfile(String pick) {
                // Saved so that the next start without a profile extra opens this layout.
                getSharedPreferences("exepad", MODE_PRIVATE).edit().putString("profile", pick).apply();
                applyLayout(pick);
                showKeys(false);
            }
            @Override public void onTilt(boolean on) {
                if (on) tilt.start();
                else tilt.stop();
                // Refreshes the panel's wheel switch with whether tilt is available and whether it
                // is running now.
                keys.setWheel(true, tilt.available(), tilt.live());
            }
            @Override public void onClose() { showKeys(false); }
        });
        keys.setTitle("eXepad · клавиши и пады");
        // In portal mode the computer picked the layout for the game it shows.
        if (portal) keys.hideProfiles();
        keys.setVisibility(View.GONE);
        frame.addView(keys, new FrameLayout.LayoutParams(-1, -1));
        return frame;
    }

    private void showKeys(boolean on) {
        // The key panel and the top bar are never shown together.
        keys.setVisibility(on ? View.VISIBLE : View.GONE);
        bar.setVisibility(on ? View.GONE : View.VISIBLE);
    }

    private void applyLayout(String name) {
        boolean racing = ExPads.RACING.equals(name);
        // The tilt wheel only steers the racing layout; it lets go through the old one first.
        if (!racing) tilt.stop();
        // Releases go out through the old layout and held before both are replaced, so no key
        // stays down on the computer.
        releaseAll();
        layout = ExPads.build(name);
        held = new boolean[layout.controls.size()][4];
        pad.setControls(layout.controls, layout.pointer);
        pad.setStatus(layout.name);
        pad.redraw();
        keys.setWheel(racing, tilt.available(), tilt.live());
        try {
            JSONArray list = new JSONArray();
            for (String nm : ExPads.NAMES) {
                // Every built-in layout is listed, and none is marked as the user's own.
                list.put(new JSONObject().put("name", nm).put("note", ExPads.note(nm)).put("mine", false));
            }
            keys.setProfiles(list, layout.name);
        } catch (Exception ignored) { }
    }

    /** Tilt steering drives the layout's wheel as a finger on it would. */
    private void steer(int steer) {
        if (layout == null) return;
        for (PadView.Control c : layout.controls) {
            // Only the first stick is steered: steer 0 lets go, and its sign picks left or right
            // once it passes the dead zone.
            if ("stick".equals(c.kind)) { control(c.index, steer != 0, steer, 0); return; }
        }
    }

    /** Sticks and d-pads press their direction keys past the dead zone, as ExActivity does. */
    private void control(int index, boolean engaged, int dx, int dy) {
        if (layout == null || index < 0 || index >= layout.controls.size()) return;
        String[] maps = layout.keysOf(index);
        if ("button".equals(layout.controls.get(index).kind)) {
            if (maps.length > 0) press(maps[0], engaged);
            return;
        }
        // Each direction is decided on its own, so a diagonal holds two keys. For example, dx and
        // dy both below -DEAD_ZONE hold up and left.
        hold(index, 0, engaged && dy < -ExPads.DEAD_ZONE);
        hold(index, 1, engaged && dy > ExPads.DEAD_ZONE);
        hold(index, 2, engaged && dx < -ExPads.DEAD_ZONE);
        hold(index, 3, engaged && dx > ExPads.DEAD_ZONE);
    }

    /** Only a change of a direction is sent. */
    private void hold(int control, int direction, boolean down) {
        String[] maps = layout.keysOf(control);
        // Directions the layout has no key for, controls outside held, and unchanged states are
        // skipped.
        if (direction >= maps.length || control >= held.length || held[control][direction] == down) return;
        held[control][direction] = down;
        // held changes even when the key name is empty, so the matching release is skipped as
        // well.
        if (maps[direction] != null && !maps[direction].isEmpty()) press(maps[direction], down);
    }

    private void releaseAll() {
        // Goes through hold, so only directions that are held down get a release.
        for (int c = 0; c < held.length; c++)
            for (int d = 0; d < held[c].length; d++) if (held[c][d]) hold(c, d, false);
    }

    /** One key to the computer; mouse buttons and the wheel go by their names too. */
    private void press(String key, boolean down) {
        if (key == null) return;
        // Type 107 carries one key name with its up or down state.
        send((byte) 107, "key", key, "down", down);
    }

    private void send(byte type, String name, Object value, String name2, Object value2) {
        try {
            send(type, new JSONObject().put(name, value).put(name2, value2));
        } catch (Exception ignored) { }
    }

    private void send(byte type, JSONObject body) {
        // Serialised on the calling thread; only the write runs on the sender, in the order the
        // calls were made.
        String text = body.toString();
        sender.execute(() -> {
            // With no link yet the message is dropped, as PcScreen drops its requests.
            OutputStream stream = out;
            if (stream == null) return;
            try {
                Wire.writeText(stream, type, text);
            } catch (Exception error) {
                // A failed write only changes the subtitle; the socket is left to the link thread.
                ui.post(() -> pad.setSubtitle("eXepad · связь с компьютером оборвалась"));
            }
        });
    }

    // ---- связь ----

    private void connect() {
        // Cleared in onDestroy, so a read that ends after exit shows no error.
        running = true;
        new Thread(() -> {
            try {
                Socket link = reach();
                if (link == null) throw new IOException("компьютер не найден");
                // Kept so that close can shut the socket from any thread.
                socket = link;
                DataInputStream in = new DataInputStream(link.getInputStream());
                JSONObject hello = new JSONObject();
                // The hello, type 104, carries the saved code and the portal flag.
                hello.put("code", getSharedPreferences("exepad", MODE_PRIVATE).getString("code", ""));
                hello.put("portal", portal);
                Wire.writeText(link.getOutputStream(), (byte) 104, hello.toString());
                // Keys follow the hello on the same stream; the computer takes them once the code
                // is right.
                out = link.getOutputStream();
                // One Message object is reused for every read.
                Wire.Message message = new Wire.Message();
                while (running && Wire.read(in, message)) {
                    // Type 65 answers the hello with either ok or an error text.
                    if (message.type == 65) {
                        JSONObject reply = new JSONObject(Wire.text(message));
                        if (reply.optBoolean("ok")) {
                            // A loopback peer is reported as the cable route, any other as Wi-Fi.
                            String route = link.getInetAddress().isLoopbackAddress() ? "по кабелю" : "по Wi-Fi";
                            ui.post(() -> pad.setSubtitle("eXepad · компьютер на связи " + route));
                        } else {
                            String error = reply.optString("error", "Код не подошёл.");
                            ui.post(() -> pad.setSubtitle("eXepad · " + error
                                    + " Введите код на вкладке «С компьютера»."));
                        }
                    } else if (message.type == 102) {
                        // Type 102 carries an encoded image; bytes that do not decode are ignored.
                        Bitmap picture = BitmapFactory.decodeByteArray(message.payload, 0, message.payload.length);
                        if (picture != null) pad.showFrame(picture);
                    }
                }
            } catch (Exception error) {
                if (running) ui.post(() -> pad.setSubtitle("eXepad · компьютер не отвечает. Откройте "
                        + "BrasanexX на компьютере и подключите телефон кабелем или к той же сети."));
            } finally {
                // out is cleared first, so sends still queued are dropped instead of written to a
                // closing socket.
                out = null;
                close();
            }
        }, "pad-link").start();
    }

    /** Сначала кабель (127.0.0.1), затем запомненный адрес компьютера в Wi-Fi. */
    private Socket reach() {
        Socket cable = dial("127.0.0.1");
        if (cable != null) return cable;
        ui.post(() -> pad.setSubtitle("eXepad · кабеля нет — пробуем компьютер в Wi-Fi…"));
        // The saved Wi-Fi host is tried only when the cable fails; with none saved, no computer is
        // found.
        String known = getSharedPreferences("exepad", MODE_PRIVATE).getString("host", null);
        return known == null ? null : dial(known);
    }

    private static Socket dial(String host) {
        try {
            Socket link = new Socket();
            // Each attempt waits at most 2500 ms, and disabling Nagle's delay lets small key
            // messages go out at once.
            link.connect(new InetSocketAddress(host, PORT), 2500);
            link.setTcpNoDelay(true);
            return link;
        } catch (Exception ignored) {
            return null;
        }
    }

    private void close() {
        // The volatile is read once, so it cannot turn null between the check and close.
        try { Socket link = socket; if (link != null) link.close(); } catch (Exception ignored) { }
    }

    @Override
    protected void onDestroy() {
        // Let go of everything pressed; a key left held stays held on the computer.
        tilt.stop();
        releaseAll();
        // Cleared before the socket closes, so the link thread's failing read is not reported as
        // an error.
        running = false;
        // Closed after the releases queued above have gone out.
        sender.execute(this::close);
        // Queued releases and the close still run after shutdown; new tasks are refused.
        sender.shutdown();
        super.onDestroy();
    }
}
