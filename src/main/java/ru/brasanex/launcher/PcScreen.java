/*
 * Builds the scrollable "from the computer" screen and keeps one TCP link to a desktop program.
 * load() redraws the screen with build(null), starts connect() and asks LibraryCloud.sync for the
 * account library, whose games marked onPc are shown until the computer sends its own list.
 * connect() runs a "pc-link" thread that finds the computer through reach() (loopback first, then
 * a remembered Wi-Fi host, then UDP broadcast discovery), sends the saved code and a type-76
 * request, and posts every Wire message it reads to receive() on the main thread. Card buttons
 * write requests through ask() on short-lived threads that share the stream `out`, while stop()
 * and the reader thread's finally both close the shared socket.
 */
package ru.brasanex.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Экран «С компьютера»: перенесённые на телефон игры, библиотека компьютера
 * и связь с ним по кабелю или Wi-Fi.
 */
final class PcScreen extends ScrollView {
    /** TCP-порт компьютера. */
    private static final int PORT = 27185;
    /** UDP-порт, на котором компьютер отвечает на широковещательный поиск. */
    private static final int BEACON = 27187;

    /**
     * Used both to build views and, when it is one, as the MainActivity or Activity that owns this
     * screen.
     */
    private final Context context;
    /**
     * The only child of the scroll view; build() empties it and fills it again on every redraw.
     */
    private final LinearLayout column;
    /** Строка состояния связи с компьютером. */
    private final TextView status;
    /**
     * Background threads make every view change through this handler, because Android views may
     * only be touched on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Volatile because the main thread writes it in connect() and stop(), while the pc-link thread
     * reads it in its read loop and in discover(); it stays true from the start of connect() until
     * that thread's finally block.
     */
    private volatile boolean running;
    /**
     * Set by the pc-link thread and closed and nulled by close(), which can run on either the main
     * thread or the pc-link thread.
     */
    private Socket socket;
    /**
     * ask() writes here only when it is non-null, so requests made before the first successful
     * connection are dropped without notice.
     */
    private OutputStream out;
    private DataInputStream in;
    /**
     * Host address of a Wi-Fi link, or null for the loopback link; reach() resets it on each
     * attempt so the status line can name the route.
     */
    private volatile String wifi;
    /**
     * Becomes true once build() has shown a list from the computer; the sync callback in load()
     * checks it so a late account list does not replace that list.
     */
    private boolean live;

    /**
     * Replaced by the sync callback and cleared on sign-out; build(null) shows only the entries
     * whose onPc flag is set.
     */
    private List<LibraryCloud.Game> accountGames = new ArrayList<>();

    /**
     * The status TextView is created once here and added back by every build(), so its text
     * survives each redraw.
     */
    PcScreen(Context context) {
        super(context);
        this.context = context;
        setBackgroundColor(Ui.BACK);
        setClipToPadding(false);
        Ui.fit(this, true, false, true);
        column = Ui.column(context);
        column.setPadding(Ui.dp(context, 16), Ui.dp(context, 16), Ui.dp(context, 16), Ui.dp(context, 32));
        status = Ui.paragraph(context, "Ищем компьютер по кабелю…", 13, Ui.DIM_FIXED);
        status.setPadding(0, 0, 0, Ui.dp(context, 12));
        addView(column);
    }

    /**
     * Called to refresh the screen, by other code and again after sign-in or sign-out; it redraws
     * right away and then waits for the account library and the computer's list, both of which
     * arrive asynchronously.
     */
    void load() {
        // build(null) takes the computer's list off the screen, so account results may show again.
        live = false;
        build(null);
        // When a link is already running, connect() only asks the computer for its list again
        // instead of opening a second socket.
        connect();
        // Библиотека аккаунта: показывается, пока компьютер не прислал свой список.
        MainActivity main = context instanceof MainActivity ? (MainActivity) context : null;
        // A context that is not MainActivity gets no account sync, so accountGames stays empty and
        // only the computer's list can fill that section.
        if (main != null) {
            LibraryCloud.sync(context, main.account(), main.library(), (list, error) -> {
                accountGames = list;
                // If the computer's list arrived first, the account list is kept in the field but
                // not drawn over it.
                if (!live) ui.post(() -> build(null));
            });
        }
    }

    /** Папка игр, перенесённых на телефон. */
    static File gamesFolder(Context context) {
        // Uses app-specific external storage; the result of mkdirs() is ignored, so the folder is
        // returned even if it could not be created, and listFiles() on it may then return null.
        File folder = new File(context.getExternalFilesDir(null), "games");
        if (!folder.exists()) folder.mkdirs();
        return folder;
    }

    /**
     * A null argument draws account games under the computer section; a non-null array draws the
     * computer's own list and marks the screen live. The order of sections is fixed: header,
     * account button, joypad tile, eX section, transferred games, computer games.
     */
    private void build(JSONArray pcGames) {
        column.removeAllViews();
        // Шапка — заголовок и рядом бренд.
        LinearLayout head = Ui.row(context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.title(context, "С компьютера", 21, Ui.TEXT),
                new LinearLayout.LayoutParams(0, -2, 1f));
        head.addView(Ui.brandMark(context));
        column.addView(head);
        TextView pitch = Ui.paragraph(context,
                "Переносите игры между устройствами, запускайте через eXen "
                        + "и используйте телефон как джойстик.", 12, Ui.DIM);
        pitch.setPadding(0, Ui.dp(context, 4), 0, Ui.dp(context, 16));
        column.addView(pitch);

        // Кнопка аккаунта: вход или сведения о вошедшем с возможностью выйти.
        MainActivity main = context instanceof MainActivity ? (MainActivity) context : null;
        if (main != null) {
            // The button reads the sign-in state once at build time; signing in or out calls
            // load(), which rebuilds the button with the new state.
            Account who = main.account();
            TextView login = Ui.button(context,
                    who.signedIn() ? "renvoZa · " + who.name()
                            : "Войти в renvoZa · синхронизировать игры", false);
            login.setOnClickListener(view -> {
                if (who.signedIn()) {
                    new AlertDialog.Builder(context)
                            .setTitle("Аккаунт renvoZa")
                            .setMessage("Вы вошли как " + who.name())
                            .setPositiveButton("Закрыть", null)
                            .setNegativeButton("Выйти", (dialog, button) -> {
                                // After sign-out, load() redraws without account games and, if the
                                // link is still up, only re-requests the computer's list.
                                who.forget();
                                accountGames.clear();
                                load();
                            }).show();
                } else {
                    // load is passed as the callback, so the screen rebuilds and resyncs after the
                    // sheet finishes.
                    new AccountSheet(main, who).show(this::load);
                }
            });
            LinearLayout.LayoutParams loginParams = new LinearLayout.LayoutParams(-1, -2);
            loginParams.bottomMargin = Ui.dp(context, 16);
            column.addView(login, loginParams);
        }

        column.addView(hero("gamepad", "eXepad",
                "Телефон как джойстик для компьютера",
                view -> context.startActivity(new Intent(context, JoypadActivity.class))));

        // Раздел eX-проектов показывается рядом с перенесёнными играми.
        if (context instanceof Activity) {
            // The eX section is added only when the context is an Activity, because ExScreen is
            // built from one.
            column.addView(new ExScreen((Activity) context));
        }
        column.addView(section("Переведённые игры", "лежат на телефоне, компьютер им не нужен"));
        int translated = 0;
        File[] folders = gamesFolder(context).listFiles();
        if (folders != null) {
            // File.compareTo orders by path name, which keeps the cards in a stable alphabetical
            // order across rebuilds.
            Arrays.sort(folders);
            for (File folder : folders) {
                // Plain files in the games folder are skipped; only subfolders count as
                // transferred games.
                if (folder.isDirectory()) { column.addView(translated(folder)); translated++; }
            }
        }
        // Also reached when listFiles() returned null, so a folder that cannot be read shows the
        // empty-state hint.
        if (translated == 0) {
            TextView none = Ui.paragraph(context,
                    "Пока пусто. Ниже — библиотека компьютера: выберите игру, и она "
                            + "переедет сюда. После этого компьютер ей больше не нужен.",
                    13, Ui.DIM_FIXED);
            none.setPadding(0, 0, 0, Ui.dp(context, 16));
            column.addView(none);
        }

        column.addView(section("Игры на компьютере",
                "то, что стоит на нём прямо сейчас"));
        // The same status view is placed at the head of the computer section, just above whichever
        // list follows.
        column.addView(status);
        if (pcGames == null) {
            for (LibraryCloud.Game game : accountGames) if (game.onPc) column.addView(fromAccount(game));
        } else {
            // Entries that are not JSON objects are skipped by the null check below, so a
            // malformed item does not stop the rest of the list.
            live = true;
            for (int i = 0; i < pcGames.length(); i++) {
                JSONObject game = pcGames.optJSONObject(i);
                if (game != null) column.addView(onPc(game));
            }
        }
    }

    /** Игра компьютера из библиотеки аккаунта; запустить её можно только при связи с компьютером. */
    private View fromAccount(LibraryCloud.Game game) {
        // Size is in bytes and is shown in whole mebibytes by integer division: 5,000,000 /
        // 1,048,576 gives "4 МБ", and anything under 1 MiB shows "0 МБ"; a size of 0 or less hides
        // the figure.
        LinearLayout card = card();
        card.addView(head(game.title,
                "из библиотеки аккаунта" + (game.onPhone ? "  ·  есть и здесь" : "")
                        + (game.size > 0 ? "  ·  " + (game.size / (1024 * 1024)) + " МБ" : ""),
                Ui.MUTED, "компьютер выключен", Ui.DIM));
        TextView phone = wideButton("Играть здесь  ·  eXeportal", false, "phone", Ui.ACCENT);
        phone.setOnClickListener(view -> {
            // Only the running flag is checked, so while the link is still searching the request
            // goes to ask(), which drops it if `out` is still null.
            if (!running) {
                status.setText("Эта игра лежит на компьютере. Включите его и откройте "
                        + "BrasanexX — тогда она пойдёт сюда картинкой.");
                return;
            }
            status.setText("Запускаем на компьютере и включаем трансляцию…");
            // Uses the same type-86 request as the play button on a live card, keyed by the
            // account entry's key.
            ask((byte) 86, game.key);
        });
        card.addView(phone, actionParams(16));
        return card;
    }

    private View translated(File folder) {
        // readMeta() returns an empty object when dustorex.json is missing or unreadable, so the
        // folder name becomes the title and kind falls back to "web".
        JSONObject meta = readMeta(folder);
        String title = meta.optString("title", folder.getName());
        String engine = meta.optString("engine", "");
        // Only kind "ex" opens ExActivity; every other kind, including a missing one, goes to
        // GameActivity through play().
        boolean ex = "ex".equals(meta.optString("kind", "web"));
        LinearLayout card = card();
        card.addView(head(title, engine.isEmpty() ? "переехала на телефон" : engine,
                Ui.MUTED, ex ? "Windows — через eX" : "работает без компьютера",
                ex ? Ui.WARNING : Ui.SUCCESS));
        TextView play = wideButton(ex ? "Запустить в eX" : "Играть", true, null, 0);
        play.setOnClickListener(view -> {
            if (ex) {
                Intent intent = new Intent(context, ExActivity.class);
                intent.putExtra("folder", folder.getAbsolutePath());
                context.startActivity(intent);
            } else {
                play(folder, title, meta);
            }
        });
        card.addView(play, actionParams(16));
        return card;
    }

    /**
     * Missing metadata falls back to "arcade" controls and "landscape" orientation; the folder
     * path tells the game activity where the files are.
     */
    private void play(File folder, String title, JSONObject meta) {
        Intent intent = new Intent(context, GameActivity.class);
        intent.putExtra("folder", folder.getAbsolutePath());
        intent.putExtra("title", title);
        intent.putExtra("controls", meta.optString("controls", "arcade"));
        intent.putExtra("orientation", meta.optString("orientation", "landscape"));
        context.startActivity(intent);
    }

    private View onPc(JSONObject game) {
        // A missing id becomes an empty string, which is still sent as the key of every request
        // from this card.
        String key = game.optString("id");
        String title = game.optString("title", "Игра");
        // A missing kind counts as "repack", so such a game gets the INFO badge rather than the
        // machine-code warning.
        boolean web = "repack".equals(game.optString("kind", "repack"));
        boolean here = game.optBoolean("onPhone", false);
        String size = game.optString("size", "");
        String engine = game.optString("engine", "");
        LinearLayout card = card();
        // Example: size "1.2 GB" with engine "Unity" gives "1.2 GB  ·  Unity"; engine alone gives
        // "Unity"; neither leaves it empty, and "на компьютере" is shown instead.
        String details = (size.isEmpty() ? "" : size)
                + (engine.isEmpty() ? "" : (size.isEmpty() ? "" : "  ·  ") + engine);
        card.addView(head(title,
                details.isEmpty() ? "на компьютере" : details,
                Ui.MUTED,
                here ? "уже переведена" : web ? "переведётся по-настоящему" : "машинный код — eX (BETA)",
                here ? Ui.SUCCESS : web ? Ui.INFO : Ui.WARNING));

        // «Играть здесь» — запуск на компьютере с трансляцией на телефон.
        TextView play = wideButton("Играть здесь, на телефоне  ·  eXeportal", true, "phone", Ui.ACCENT_INK);
        play.setOnClickListener(view -> {
            status.setText("Запускаем на компьютере и включаем трансляцию…");
            ask((byte) 86, key);
        });
        card.addView(play, actionParams(16));

        TextView convert = wideButton(here ? "Уже здесь" : "Перевести на телефон", false, null, 0);
        // A game already on the phone gets a disabled button with no listener; otherwise send()
        // shows a status and then makes the type-84 request.
        if (here) convert.setEnabled(false);
        else convert.setOnClickListener(view -> send((byte) 84, key));
        card.addView(convert, actionParams(8));

        TextView monitor = wideButton("Запустить на компьютере  ·  eXepult", false, "monitor", Ui.ACCENT);
        monitor.setOnClickListener(view -> {
            status.setText("Просим компьютер запустить игру…");
            // Type 82 differs from the type-86 play button above in which Wire code the computer
            // receives; both answers come back through receive().
            ask((byte) 82, key);
        });
        card.addView(monitor, actionParams(8));
        return card;
    }

    private LinearLayout card() {
        LinearLayout card = Ui.column(context);
        card.setBackground(Ui.panel(context));
        Ui.lift(card, 12);
        int pad = Ui.dp(context, 16);
        card.setPadding(pad, pad, pad, pad);
        // The layout params are set on the card itself, so callers add it with a plain addView and
        // keep the margins.
        card.setLayoutParams(Ui.wide(context, 12));
        return card;
    }

    /**
     * A null or empty subtitle or badge simply leaves that line out of the card head.
     */
    private LinearLayout head(String title, String subtitle, int subColor, String badge, int badgeColor) {
        LinearLayout row = Ui.row(context);
        // Обложка — по названию.
        ImageView art = new ImageView(context);
        art.setImageDrawable(Ui.cover(context, title));
        art.setScaleType(ImageView.ScaleType.FIT_XY);
        Ui.roundCorners(art, 12);
        LinearLayout.LayoutParams artLayout = new LinearLayout.LayoutParams(Ui.dp(context, 56), Ui.dp(context, 56));
        artLayout.rightMargin = Ui.dp(context, 12);
        row.addView(art, artLayout);

        LinearLayout body = Ui.column(context);
        // Zero width with weight 1 makes the text column take all row width left after the 56 dp
        // cover.
        body.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        TextView heading = Ui.title(context, title, 17, Ui.TEXT);
        heading.setMaxLines(2);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(heading);
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView meta = Ui.text(context, subtitle, 12, subColor);
            meta.setPadding(0, Ui.dp(context, 2), 0, 0);
            body.addView(meta);
        }
        if (badge != null && !badge.isEmpty()) {
            LinearLayout badges = Ui.row(context);
            badges.setPadding(0, Ui.dp(context, 8), 0, 0);
            // Плашка по своей ширине, а не на всю строку.
            badges.addView(Ui.chip(context, badge, badgeColor),
                    new LinearLayout.LayoutParams(-2, -2));
            body.addView(badges);
        }
        row.addView(body);
        return row;
    }

    /** Кнопка в карточке: единые отступы и необязательная иконка. */
    private TextView wideButton(String label, boolean primary, String icon, int accent) {
        TextView button = Ui.button(context, label, primary);
        button.setPadding(Ui.dp(context, 12), Ui.dp(context, 12), Ui.dp(context, 12), Ui.dp(context, 12));
        if (icon != null) Ui.setIcon(button, icon, 20, accent);
        return button;
    }

    /**
     * Card buttons span the full width; the top margin in dp separates each one from the part
     * above it.
     */
    private LinearLayout.LayoutParams actionParams(int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = Ui.dp(context, top);
        return params;
    }

    /** Заголовок раздела с подсказкой под ним. */
    private LinearLayout section(String title, String hint) {
        LinearLayout box = Ui.column(context);
        box.setPadding(0, Ui.dp(context, 24), 0, Ui.dp(context, 12));
        box.addView(Ui.title(context, title, 17, Ui.TEXT));
        TextView note = Ui.text(context, hint, 12, Ui.DIM);
        note.setPadding(0, Ui.dp(context, 4), 0, 0);
        box.addView(note);
        return box;
    }

    /** Кликабельная плитка-вход в подэкран. */
    private LinearLayout hero(String icon, String title, String subtitle, View.OnClickListener open) {
        LinearLayout row = Ui.row(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Плитка залита лёгким акцентом, в отличие от нейтральных карточек.
        row.setBackground(Ui.panel(context, 12, Ui.ACCENT_SUBTLE, Ui.blend(Ui.LINE, Ui.ACCENT, 0.35f)));
        Ui.lift(row, 12);
        int pad = Ui.dp(context, 16);
        row.setPadding(pad, pad, pad, pad);
        row.setMinimumHeight(Ui.dp(context, 72));
        row.setForeground(Ui.tap(context, 12));
        row.setClickable(true);
        row.setOnClickListener(open);
        row.setLayoutParams(Ui.wide(context, 12));
        ImageView image = new ImageView(context);
        image.setImageDrawable(Ui.icon(context, icon, 28, Ui.ACCENT));
        LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(Ui.dp(context, 28), Ui.dp(context, 28));
        imageLayout.rightMargin = Ui.dp(context, 12);
        row.addView(image, imageLayout);
        LinearLayout body = Ui.column(context);
        body.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        body.addView(Ui.title(context, title, 17, Ui.TEXT));
        TextView subtitleView = Ui.text(context, subtitle, 13, Ui.MUTED);
        subtitleView.setPadding(0, Ui.dp(context, 2), 0, 0);
        body.addView(subtitleView);
        row.addView(body);
        ImageView chevron = new ImageView(context);
        chevron.setImageDrawable(Ui.icon(context, "right", 20, Ui.DIM));
        row.addView(chevron, new LinearLayout.LayoutParams(Ui.dp(context, 20), Ui.dp(context, 20)));
        return row;
    }

    // ---- связь ----

    /**
     * Подключается к компьютеру в фоновом потоке, отправляет код и запрос списка игр,
     * затем читает сообщения, пока связь жива. Если уже подключены — лишь запрашивает список.
     */
    private void connect() {
        // Because running is set before the socket exists, a second call during the search only
        // calls ask(), which writes nothing while `out` is null.
        if (running) { ask((byte) 76, null); return; }
        // Set before the thread starts so that calls to connect() made in the meantime do not
        // start a second thread.
        running = true;
        new Thread(() -> {
            try {
                socket = reach();
                // A failed search becomes an exception here, so it reaches the same "not
                // responding" message as a broken connection.
                if (socket == null) throw new IOException("компьютер не найден");
                out = socket.getOutputStream();
                in = new DataInputStream(socket.getInputStream());
                // Computed after reach(), which sets `wifi` only when a Wi-Fi dial succeeds.
                String route = wifi == null ? "по кабелю" : "по Wi-Fi, " + wifi;
                ui.post(() -> status.setText("Компьютер на связи " + route + "."));
                JSONObject hello = new JSONObject();
                // The code comes from the "exepad" preferences saved by the code dialog in
                // receive(), or is empty before the first entry.
                hello.put("code", context.getSharedPreferences("exepad", Context.MODE_PRIVATE).getString("code", ""));
                // The type-104 hello with the code goes first and the type-76 request second; a
                // reply of type 65 whose ok is false is handled in receive() by asking for a new
                // code.
                Wire.writeText(out, (byte) 104, hello.toString());
                Wire.write(out, (byte) 76, null);
                Wire.Message message = new Wire.Message();
                // The loop ends when stop() clears the flag, when Wire.read returns false, or when
                // a read throws after the socket is closed.
                while (running && Wire.read(in, message)) {
                    // Type and payload are copied into finals before posting because the same
                    // Message object is filled again by the next read.
                    final String payload = Wire.text(message);
                    final byte type = message.type;
                    ui.post(() -> receive(type, payload));
                }
            } catch (Exception error) {
                // stop() clears the flag before it closes the socket: a refused code is not "no answer".
                if (running) ui.post(() -> {
                    status.setText("Компьютер не отвечает.\n\nПодойдёт и кабель, и Wi-Fi: "
                            + "воткните телефон в компьютер либо подключите оба к одной сети. "
                            + "На компьютере должен быть открыт BrasanexX — собирает игру для телефона "
                            + "именно он, здесь нажимается кнопка.");
                });
            } finally {
                // Clearing the flag here lets a later connect() start a fresh thread instead of
                // only re-requesting the list.
                running = false;
                close();
            }
        }, "pc-link").start();
    }

    /**
     * Runs on the main thread, posted by the reader loop; unknown types are ignored.
     */
    private void receive(byte type, String payload) {
        switch (type) {
            // A reply whose ok is true needs no action; only a refusal ends the link and asks for
            // a new code.
            case 65 -> {
                try {
                    JSONObject reply = new JSONObject(payload);
                    if (!reply.optBoolean("ok")) {
                        // Ending the link first means connect() from the dialog opens a new
                        // connection with the new code rather than just re-requesting the list.
                        stop();
                        EditText field = new EditText(context);
                        // Digits-only input, shown masked as a numeric password.
                        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                        field.setHint("Код с вкладки eXepad на компьютере");
                        new AlertDialog.Builder(context).setTitle("Подключение к компьютеру")
                                .setMessage(reply.optString("error", "Введите код подключения"))
                                .setView(field)
                                .setNegativeButton("Отмена", null)
                                .setPositiveButton("Подключиться", (dialog, button) -> {
                                    // The trimmed code is saved under "code", where the next
                                    // connect() reads it into the hello message.
                                    context.getSharedPreferences("exepad", Context.MODE_PRIVATE).edit()
                                            .putString("code", field.getText().toString().trim()).apply();
                                    connect();
                                }).show();
                    }
                } catch (Exception ignored) {
                    status.setText("Не удалось проверить код подключения.");
                }
            }
            // A reply without a "games" array makes optJSONArray return null, so build() falls
            // back to the account list.
            case 108 -> {
                try {
                    JSONObject answer = new JSONObject(payload);
                    build(answer.optJSONArray("games"));
                    status.setText("Нажмите на игру — она переедет сюда.");
                } catch (Exception ignored) {
                    status.setText("Список пришёл в непонятном виде.");
                }
            }
            // Plain status text from the computer is shown as it arrives.
            case 115 -> status.setText(payload);
            case 114 -> ran(payload);
            case 100 -> {
                status.setText(payload);
                // После этого сообщения список игр запрашивается заново.
                ask((byte) 76, null);
            }
            // Unknown message types are ignored, so new types from the computer do not disturb the
            // screen.
            default -> {}
        }
    }

    /** Ответ на запуск игры: сразу трансляция либо предложение взять телефон джойстиком. */
    private void ran(String payload) {
        // A payload that is not JSON is shown as raw status text by the catch below.
        try {
            JSONObject ran = new JSONObject(payload);
            status.setText(ran.optString("text", "Готово."));
            // When ok is missing or false, only the text is shown and nothing is opened.
            if (!ran.optBoolean("ok", false)) return;
            String profile = ran.optString("profile", "");
            // A portal answer opens the joypad in portal mode at once, passing the layout profile
            // when one is given, with no dialog.
            if (ran.optBoolean("portal", false)) {
                Intent open = new Intent(context, JoypadActivity.class);
                open.putExtra("portal", true);
                if (!profile.isEmpty()) open.putExtra("profile", profile);
                context.startActivity(open);
                return;
            }
            // Otherwise the user chooses whether to open the joypad; the profile name, if any, is
            // shown in the message and passed as an extra.
            new AlertDialog.Builder(context)
                    .setTitle("Игра пошла на компьютере")
                    .setMessage(ran.optString("text", "") + (profile.isEmpty() ? ""
                            : "\n\nРаскладка для неё: " + profile) + "\n\nВзять телефон джойстиком?")
                    .setPositiveButton("Взять джойстик", (dialog, button) -> {
                        Intent open = new Intent(context, JoypadActivity.class);
                        if (!profile.isEmpty()) open.putExtra("profile", profile);
                        context.startActivity(open);
                    })
                    .setNegativeButton("Потом", null).show();
        } catch (Exception ignored) {
            status.setText(payload);
        }
    }

    /**
     * Sets the status first so the user sees feedback before the background write happens.
     */
    private void send(byte type, String key) {
        status.setText("Просим компьютер…");
        ask(type, key);
    }

    /**
     * Each request gets its own short-lived thread because Android does not allow network writes
     * on the main thread; the key is null for list requests.
     */
    private void ask(byte type, String key) {
        new Thread(() -> {
            try {
                if (out != null) Wire.writeText(out, type, key);
            } catch (Exception error) {
                // A failed write only updates the status; it neither closes the socket nor
                // reconnects.
                ui.post(() -> status.setText("Связь с компьютером оборвалась."));
            }
        }, "pc-ask").start();
    }

    /**
     * Closing the socket makes the pc-link thread's blocked read fail, which ends its loop.
     */
    void stop() { running = false; close(); }

    /**
     * Куда подключаться: сначала кабель (127.0.0.1), затем ранее запомненный адрес в Wi-Fi,
     * затем компьютер, найденный широковещательным запросом.
     */
    private Socket reach() {
        // Reset first so a loopback link reports "по кабелю" even after an earlier Wi-Fi session.
        wifi = null;
        try {
            ui.post(() -> status.setText("Ищем компьютер по кабелю…"));
            Socket cable = new Socket();
            // A listener on the phone's own loopback port counts as the cable route; the
            // connection attempt waits up to 2.5 seconds.
            cable.connect(new InetSocketAddress("127.0.0.1", PORT), 2500);
            cable.setTcpNoDelay(true);
            return cable;
        } catch (Exception ignored) { }
        ui.post(() -> status.setText("Кабеля нет — ищем компьютер по Wi-Fi…"));
        // The host saved by the last successful dial() is tried before broadcasting, which skips
        // discovery when the address has not changed.
        String known = getContext().getSharedPreferences("exepad", Context.MODE_PRIVATE).getString("host", null);
        if (known != null) {
            // A host that no longer answers fails within the same 2.5 s timeout, and the search
            // falls through to discovery.
            Socket dialed = dial(known);
            if (dialed != null) return dialed;
        }
        String found = discover();
        // A null from discovery becomes a null socket, which connect() turns into the "not found"
        // error.
        return found == null ? null : dial(found);
    }

    /** Подключается к компьютеру по Wi-Fi и при успехе запоминает его адрес. */
    private Socket dial(String host) {
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(host, PORT), 2500);
            socket.setTcpNoDelay(true);
            // Set only after the connection succeeds, so a failed dial leaves `wifi` null.
            wifi = host;
            // Saving the host here makes it the first Wi-Fi address tried by the next reach().
            getContext().getSharedPreferences("exepad", Context.MODE_PRIVATE).edit().putString("host", host).apply();
            return socket;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Ищет компьютер в локальной сети широковещательным запросом, до четырёх попыток. */
    private String discover() {
        // Each round sends the query to every broadcast address, then waits up to 900 ms for one
        // reply, so four empty rounds take about 3.6 s; clearing running stops it between rounds.
        try (DatagramSocket scout = new DatagramSocket()) {
            scout.setBroadcast(true);
            scout.setSoTimeout(900);
            byte[] call = "DXPAD?".getBytes(StandardCharsets.UTF_8);
            for (int round = 0; round < 4 && running; round++) {
                for (InetAddress target : broadcasts()) {
                    try { scout.send(new DatagramPacket(call, call.length, target, BEACON)); }
                    catch (Exception ignored) { }
                }
                // A reply longer than 256 bytes is cut to the buffer size, which is enough for the
                // prefix check.
                byte[] buffer = new byte[256];
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    scout.receive(answer);
                    // Чужие ответы пропускаются — ждём следующую попытку.
                    if (!new String(answer.getData(), 0, answer.getLength(),
                            StandardCharsets.UTF_8).startsWith("DXPAD!")) continue;
                    // The sender's address, not the reply text, becomes the host that reach() then
                    // dials.
                    return answer.getAddress().getHostAddress();
                } catch (Exception none) { }
            }
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * Collects the broadcast address of each up, non-loopback interface; IPv6 addresses have no
     * broadcast and are skipped.
     */
    private List<InetAddress> broadcasts() {
        List<InetAddress> targets = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface net = interfaces.nextElement();
                if (!net.isUp() || net.isLoopback()) continue;
                for (InterfaceAddress address : net.getInterfaceAddresses()) {
                    if (address.getBroadcast() != null) targets.add(address.getBroadcast());
                }
            }
        } catch (Exception ignored) { }
        // The limited broadcast address is always appended as a fallback, so the list is never
        // empty even if interface listing fails.
        try { targets.add(InetAddress.getByName("255.255.255.255")); } catch (Exception ignored) { }
        return targets;
    }

    /**
     * Only the socket is closed and nulled; `out` and `in` keep their old references.
     */
    private void close() {
        try { if (socket != null) { socket.close(); socket = null; } } catch (Exception ignored) { }
    }

    /** Метаданные игры из dustorex.json в её папке; при ошибке — пустой объект. */
    private static JSONObject readMeta(File folder) {
        // available() gives the file size for a local file; Math.max(1, …) keeps the buffer
        // non-empty, so an empty file reads -1 bytes, becomes an empty string, fails to parse and
        // yields the empty object.
        try (FileInputStream in = new FileInputStream(new File(folder, "dustorex.json"))) {
            byte[] bytes = new byte[Math.max(1, in.available())];
            int read = in.read(bytes);
            return new JSONObject(new String(bytes, 0, Math.max(0, read), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }
}
