/*
 * Drives MainActivity end to end under Robolectric against a local RenvozaStub HTTP server. The
 * server serves a folder of prepared files: a zipped web game, an APK, a minimal Windows
 * executable and a text file. The server address is committed to shared preferences before any
 * activity is built, so the store tab loads it. The download helper pushes each file through the
 * WebView download listener and the shadow DownloadManager, copies the bytes itself, broadcasts
 * completion and waits for the card's status text. The tests then press card buttons and check
 * intents, installer sessions, play time and removal.
 */
package ru.brasanex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.brasanex.launcher.PcLinkTest.find;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import renvoza.RenvozaStub;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private RenvozaStub server;
    private String base;

    @Before
    public void serve() throws Exception {
        File store = temp.newFolder("store");
        zip(new File(store, "snake.zip"), "snake/index.html");
        zip(new File(store, "tetris.apk"), "AndroidManifest.xml");
        // The smallest file Unpack takes for a Windows program: MZ, the PE offset, PE.
        byte[] exe = new byte[0x44];
        // The array length 0x44 leaves room for the two signature bytes at 0x40.
        exe[0] = 'M'; exe[1] = 'Z'; exe[0x3C] = 0x40; exe[0x40] = 'P'; exe[0x41] = 'E';
        Files.write(new File(store, "quake.exe").toPath(), exe);
        Files.write(new File(store, "readme.txt").toPath(), "не игра".getBytes("UTF-8"));
        server = new RenvozaStub(store, temp.newFolder("pc"));
        // Port 0 lets the server choose a free port; start returns the port it chose.
        base = "http://127.0.0.1:" + server.start(0);
        // commit writes synchronously, so the address is stored before the activity reads it
        // during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("renvoza", Context.MODE_PRIVATE)
                .edit().putString("server", base).commit();
    }

    @After
    public void stop() { server.stop(); }

    @Test
    public void opensOnItsTabs() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        for (String tab : new String[] {"Магазин", "Библиотека", "С компьютера"}) assertNotNull(tab, find(root, tab));
        // It opens on the library, with the store page loaded behind its tab.
        assertTrue(find(root, "Пока пусто").isShown());
        WebView store = find(root, WebView.class);
        assertFalse(store.isShown());
        // The store WebView has already loaded the server root even though its tab is hidden.
        assertEquals(base + "/", shadowOf(store).getLastLoadedUrl());

        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // FileOutputStream does not create directories, so this needs target/ to exist already.
        try (FileOutputStream out = new FileOutputStream("target/main-activity.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void storeDownloadsLandInTheLibraryAndItsActionsWork() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        // Each download is added at the front of the library, so after three downloads the
        // executable sits at index 2.
        download(activity, "quake.exe", "Windows — пойдёт через eX");
        Library.Entry app = download(activity, "tetris.apk", "Скачана — осталось установить");
        Library.Entry web = download(activity, "snake.zip", "Запускается прямо здесь");
        assertEquals("pc", activity.library().all().get(2).kind);
        assertEquals("app", app.kind);
        assertEquals(base + "/game/snake.zip", web.pageUrl);
        assertEquals("snake.zip", web.gameKey);
        assertEquals("snake", web.title);
        assertEquals("snake.zip", web.fileName);
        assertTrue(web.addedUtc > 0);
        assertTrue(new File(web.folder, "index.html").isFile());

        // emulate: the job's answer shows in its dialog (here eX is held by another game, so it stops at once).
        Object other = new Object();
        // While another owner holds ExSession, the emulate job fails at once with its "close the
        // current game" message.
        assertTrue(ExSession.acquire(other));
        find(root, "Эмулировать  ·  eX").performClick();
        AlertDialog job = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Polls up to 200 rounds of sleep and looper draining, until the positive button is
        // enabled, which marks the job as finished.
        for (int i = 0; i < 200 && !job.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled(); i++) idle();
        // The session is released once the job has answered, so the later steps and tests can
        // acquire it.
        ExSession.release(other);
        assertNotNull(find(job.getWindow().getDecorView(), "Закройте текущую игру eX перед подготовкой другой."));
        job.dismiss();

        // install / installEx: the downloaded APK, then the game's own APK, go to the platform's installer;
        // playEx: the game screen opens on the game's id.
        android.content.pm.PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        find(root, "Установить").performClick();
        // Waits for the install thread to commit its session; only then can the session be marked
        // failed.
        installed();
        // A failed session should make the activity show a toast that starts with its failure
        // text.
        shadowOf(installer).setSessionFails(installer.getAllSessions().get(0).getSessionId());
        idle();
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("Не установилось"));
        // The ExGame record is built by hand and its apk points at the downloaded APK, so
        // installEx has a file to hand over; that makes a second installer session.
        ExGame own = ExGame.load(new File(ExGame.root(activity), "quake_1"));
        own.id = "quake_1";
        own.apk = activity.library().fileOf(app);
        own.save();
        Library.Entry pc = activity.library().all().get(2);
        pc.exId = own.id;
        activity.installEx(pc);
        installed();
        assertEquals(2, installer.getAllSessions().size());
        activity.playEx(pc);
        assertEquals("quake_1", shadowOf(activity).getNextStartedActivity().getStringExtra(ExActivity.EXTRA_GAME));

        // play: the web game opens full screen and its time counts once the player is back.
        find(root, "Играть").performClick();
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(web.folder, game.getStringExtra("folder"));
        assertEquals(web.title, game.getStringExtra("title"));
        assertTrue(web.launched);
        // Moving the start back 3 minutes means the pause and resume record 3 whole minutes. The
        // snake game is at index 0 of a reloaded library because it was downloaded last.
        web.playStartedAt -= 3 * 60_000;
        controller.pause().resume();
        assertEquals(3, web.playedMinutes);
        assertEquals(3, new Library(activity).all().get(0).playedMinutes);

        // openPage: the store tab comes up on the game's page.
        WebView store = find(root, WebView.class);
        find(root, "страница игры").performClick();
        assertTrue(store.isShown());
        assertEquals(web.pageUrl, shadowOf(store).getLastLoadedUrl());

        // forget: nothing goes before the player confirms; then the entry and its files go for good.
        find(root, "Библиотека").performClick();
        find(root, "убрать").performClick();
        // Pressing remove only asks; all three entries stay until the dialog is confirmed.
        assertEquals(3, activity.library().all().size());
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Draining the looper lets the removal and the list redraw run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.library().all().size());
        assertFalse(new File(web.folder).exists());
        assertNull(find(root, "Запускается прямо здесь"));
        assertEquals(2, new Library(activity).all().size());
        assertFalse(new Library(activity).all().stream().anyMatch(entry -> "snake.zip".equals(entry.gameKey)));
    }

    @Test
    public void aDownloadThatIsNoGameIsOfferedAgainNotForInstall() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        Library.Entry entry = download(activity, "readme.txt", "Файл не удалось разобрать");
        // A text file is classified as "unknown", so its card has no install button, and download
        // again reloads its page in the store WebView.
        assertEquals("unknown", entry.kind);
        assertNull(find(root, "Установить"));
        find(root, "Скачать заново").performClick();
        assertEquals(entry.pageUrl, shadowOf(find(root, WebView.class)).getLastLoadedUrl());
    }

    /** The store page's download as the WebView hands it over, fetched the way DownloadManager would. */
    private Library.Entry download(MainActivity activity, String name, String state) throws Exception {
        View root = activity.getWindow().getDecorView();
        WebView store = find(root, WebView.class);
        store.loadUrl(base + "/game/" + name);
        // The name is given only in the RFC 5987 filename* form; the next assertion checks the
        // activity reads it from there.
        shadowOf(store).getDownloadListener().onDownloadStart(base + "/files/" + name, "Robolectric",
                "attachment; filename*=UTF-8''" + name, "application/octet-stream", 0);
        Library.Entry entry = activity.library().all().get(0);
        assertEquals(name, entry.fileName);
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // The entry's downloadId is how the test finds the request the activity queued.
        DownloadManager.Request request = manager.getRequest(entry.downloadId);
        File file = new File(shadowOf(request).getDestination().getPath());
        assertEquals(activity.library().fileOf(entry), file);
        // The shadow manager never fetches anything, so the bytes are copied from the request's
        // URI on the local server.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, file.toPath());
        }
        // Until completion is broadcast, the card shows the downloading state.
        assertNotNull(find(root, "Скачивается…"));
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast carries the id the activity matches to the entry. Unpacking and
        // classifying can finish after it returns, which is why the status is polled.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, entry.downloadId));
        for (int i = 0; i < 200 && find(root, state) == null; i++) idle();
        assertNotNull(state, find(root, state));
        return entry;
    }

    /** Waits for the install threads to hand their sessions to the installer (committed, not just created). */
    private static void installed() throws InterruptedException {
        // Threads that have already ended are not in the map, so this waits only for install
        // threads still running.
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("install")) thread.join();
    }

    private static void idle() throws InterruptedException {
        // The sleep gives background threads time to post their results before the main looper is
        // drained.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void zip(File file, String entry) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write("<html><body>игра</body></html>".getBytes("UTF-8"));
        }
    }
}
