package ru.brasanex.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Старт приложения: вкладки «Магазин», «Библиотека» и «С компьютера».
 */
public class MainActivity extends Activity implements LibraryScreen.Host {
    /** The broadcast the package installer answers on. */
    private static final String INSTALLED = "ru.brasanex.launcher.INSTALLED";
    private static final int STORE = 0, LIBRARY = 1, PC = 2;
    private static final String[] TABS = {"Магазин", "Библиотека", "С компьютера"};
    private static final String[] ICONS = {"bag", "gamepad", "monitor"};

    private Account account;
    private Library library;
    private WebView store;
    private LibraryScreen shelf;
    private PcScreen pc;
    private View[] pages;
    private final TextView[] tabs = new TextView[TABS.length];
    private int tab = -1;
    /** The entry being played; its session closes when the player comes back. */
    private Library.Entry playing;
    /** Downloads being sorted right now, so one is never unpacked twice at once. */
    private final Set<Long> sorting = new HashSet<>();

    private final BroadcastReceiver downloads = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            downloaded(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
        }
    };

    private final BroadcastReceiver installs = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // The system asks the player to confirm the install on its own screen.
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) startActivity(confirm);
            } else if (status == PackageInstaller.STATUS_SUCCESS) {
                library.catchUp();
                shelf.refresh();
            } else if (status != PackageInstaller.STATUS_FAILURE_ABORTED) {
                say("Не установилось: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            }
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(Ui.BACK);
        getWindow().setNavigationBarColor(Ui.BACK);
        Api.init(this);
        account = new Account(this);
        library = new Library(this);

        store = new WebView(this);
        store.setBackgroundColor(Ui.BACK);
        store.getSettings().setJavaScriptEnabled(true);
        store.getSettings().setDomStorageEnabled(true);
        // Links of the store open in the tab itself, not in a browser.
        store.setWebViewClient(new WebViewClient());
        store.setDownloadListener(this::download);
        store.loadUrl(Api.base(this) + "/");
        shelf = new LibraryScreen(this, library, this);
        pc = new PcScreen(this);
        pages = new View[] {store, shelf, pc};

        FrameLayout content = new FrameLayout(this);
        for (View page : pages) {
            page.setVisibility(View.GONE);
            content.addView(page, new FrameLayout.LayoutParams(-1, -1));
        }
        LinearLayout bar = Ui.row(this);
        Ui.fit(bar, false, true, true);
        for (int i = 0; i < TABS.length; i++) {
            final int which = i;
            TextView item = Ui.text(this, TABS[i], 12, Ui.DIM);
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
            item.setCompoundDrawablePadding(Ui.dp(this, 2));
            item.setForeground(Ui.tap(this, 0));
            item.setClickable(true);
            item.setOnClickListener(view -> show(which));
            tabs[i] = item;
            bar.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
        }
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BACK);
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        View line = new View(this);
        line.setBackgroundColor(Ui.LINE);
        root.addView(line, new LinearLayout.LayoutParams(-1, Math.max(1, Ui.dp(this, 1))));
        root.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);

        registerReceiver(downloads, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Only this app's own installer answer may reach the receiver that starts its intent.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(installs, new IntentFilter(INSTALLED), RECEIVER_NOT_EXPORTED);
        else registerReceiver(installs, new IntentFilter(INSTALLED));
        show(LIBRARY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (playing != null) {
            library.stoppedPlaying(playing);
            playing = null;
        }
        library.catchUp();
        // Downloads that finished while the app was closed are sorted now.
        for (Library.Entry entry : new ArrayList<>(library.all()))
            if (entry.kind == null && library.downloadComplete(entry)) downloaded(entry.downloadId);
        shelf.refresh();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(downloads);
        unregisterReceiver(installs);
        pc.stop();
        store.destroy();
        super.onDestroy();
    }

    Account account() { return account; }

    Library library() { return library; }

    private void show(int which) {
        if (tab == PC && which != PC) pc.stop();
        boolean opening = which == PC && tab != PC;
        tab = which;
        for (int i = 0; i < pages.length; i++) {
            boolean on = i == which;
            pages[i].setVisibility(on ? View.VISIBLE : View.GONE);
            int color = on ? Ui.ACCENT : Ui.DIM;
            tabs[i].setTextColor(color);
            tabs[i].setCompoundDrawablesRelativeWithIntrinsicBounds(null, Ui.icon(this, ICONS[i], 24, color), null, null);
        }
        if (opening) pc.load();
    }

    /** A download started on the store page: DownloadManager fetches it, the library keeps it. */
    private void download(String url, String userAgent, String disposition, String mime, long length) {
        // The server's own name is kept: with a MIME type such as application/octet-stream, guessFileName
        // would turn "game.exe" into "game.bin". Library.examine goes by the content anyway.
        String name = URLUtil.guessFileName(url, disposition, null);
        String page = store.getUrl();
        String title = store.getTitle();
        // A page without a title reports its address; the file's name without extension reads better.
        if (TextUtils.isEmpty(title) || title.equals(page))
            title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        // A game downloaded again replaces its old file instead of getting a "-1" name.
        new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name).delete();
        long id;
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setTitle(title)
                    .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, name)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .addRequestHeader("User-Agent", userAgent);
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            id = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
        } catch (Exception ex) {
            say("Эту загрузку начать не получилось.");
            return;
        }
        Library.Entry entry = new Library.Entry();
        entry.downloadId = id;
        entry.title = title;
        entry.pageUrl = page;
        entry.fileName = name;
        entry.gameKey = page == null ? null : Uri.parse(page).getLastPathSegment();
        entry.addedUtc = System.currentTimeMillis();
        // examine() saves from its worker; save() holds the library's lock while it walks the list.
        synchronized (library) { library.add(entry); }
        shelf.refresh();
        say("Скачиваем «" + title + "» — игра уже в библиотеке.");
    }

    /** DownloadManager finished a job: the entry is sorted off the main thread (a web game unpacks). */
    private void downloaded(long id) {
        Library.Entry entry = library.byDownload(id);
        if (entry == null || !sorting.add(id)) return;
        new Thread(() -> {
            library.examine(entry);
            runOnUiThread(() -> {
                sorting.remove(id);
                shelf.refresh();
            });
        }, "examine").start();
    }

    @Override
    public void play(Library.Entry entry) {
        Intent intent = entry.isWeb()
                ? new Intent(this, GameActivity.class).putExtra("folder", entry.folder).putExtra("title", entry.title)
                : library.launchIntent(entry);
        if (intent == null) {
            say("Игра не открывается — попробуйте установить её заново.");
            return;
        }
        startActivity(intent);
        library.startedPlaying(entry);
        playing = entry;
    }

    @Override
    public void playEx(Library.Entry entry) {
        startActivity(new Intent(this, ExActivity.class).putExtra(ExActivity.EXTRA_GAME, entry.exId));
    }

    @Override
    public void emulate(Library.Entry entry) {
        LinearLayout box = Ui.column(this);
        int pad = Ui.dp(this, 24);
        box.setPadding(pad, Ui.dp(this, 8), pad, 0);
        TextView now = Ui.title(this, "Начинаем…", 15, Ui.TEXT);
        TextView tail = Ui.text(this, "", 12, Ui.DIM);
        tail.setTypeface(Typeface.MONOSPACE);
        tail.setPadding(0, Ui.dp(this, 8), 0, 0);
        box.addView(now);
        box.addView(tail);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Эмуляция «" + entry.title + "»")
                .setView(box)
                .setCancelable(false)
                .setPositiveButton("Закрыть", null)
                .show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        // Долгая подготовка идёт под foreground-службой, как и сборка системы.
        ExService.hold(this, "Готовим «" + entry.title + "» к eX");
        List<String> lines = new ArrayList<>();
        new Thread(() -> {
            String error = ExConvert.run(getApplicationContext(), library, entry, new ExConvert.Report() {
                @Override
                public void step(int stage, String title) {
                    runOnUiThread(() -> now.setText("Шаг " + stage + " из " + ExConvert.STEPS + " · " + title));
                }

                @Override
                public void log(String line) {
                    runOnUiThread(() -> {
                        // Only the last lines are kept on screen.
                        lines.add(line);
                        if (lines.size() > 6) lines.remove(0);
                        tail.setText(TextUtils.join("\n", lines));
                    });
                }
            });
            runOnUiThread(() -> {
                ExService.release(this);
                now.setText(error == null ? "Готово: игра запускается через eX." : error);
                now.setTextColor(error == null ? Ui.SUCCESS : Ui.DANGER);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                shelf.refresh();
            });
        }, "ex-convert").start();
    }

    @Override
    public void installEx(Library.Entry entry) {
        ExGame game = entry.exId == null ? null : ExGame.load(this, entry.exId);
        installApk(game == null ? null : game.apk);
    }

    @Override
    public void install(Library.Entry entry) {
        installApk(library.fileOf(entry));
    }

    /** Hands the APK to the platform's package installer; its answer comes to {@link #installs}. */
    private void installApk(File apk) {
        if (apk == null || !apk.isFile()) {
            say("Файл игры не найден — скачайте её заново.");
            return;
        }
        new Thread(() -> {
            try {
                PackageInstaller installer = getPackageManager().getPackageInstaller();
                int id = installer.createSession(
                        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
                try (PackageInstaller.Session session = installer.openSession(id)) {
                    try (InputStream in = new FileInputStream(apk);
                         OutputStream out = session.openWrite("game.apk", 0, apk.length())) {
                        byte[] buffer = new byte[65536];
                        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                        session.fsync(out);
                    }
                    // The installer fills in the status, so the intent must stay mutable.
                    PendingIntent answer = PendingIntent.getBroadcast(this, id,
                            new Intent(INSTALLED).setPackage(getPackageName()),
                            PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
                    session.commit(answer.getIntentSender());
                }
            } catch (Exception ex) {
                runOnUiThread(() -> say("Не удалось начать установку: " + ex.getMessage()));
            }
        }, "install").start();
    }

    @Override
    public void forget(Library.Entry entry) {
        new AlertDialog.Builder(this)
                .setTitle("Убрать «" + entry.title + "»?")
                .setMessage("Игра и её файлы пропадут с телефона. Скачать её снова можно в магазине.")
                .setPositiveButton("Убрать", (dialog, button) -> {
                    synchronized (library) { library.remove(entry); }
                    shelf.refresh();
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    @Override
    public void openPage(Library.Entry entry) {
        store.loadUrl(entry.pageUrl != null ? entry.pageUrl : Api.base(this) + "/");
        show(STORE);
    }

    private void say(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
