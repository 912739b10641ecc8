/*
 * Robolectric tests of account sign-in, both from the computer screen and in the sign-in sheet on
 * its own. Every test runs with a PcStub that is started before it and stopped after it. The
 * sign-in test also runs a RenvozaStub, whose address it writes into the preferences the app
 * reads. await waits for background network work by idling the main looper and sleeping until a
 * condition holds. The helpers find dialogs and views by their visible text.
 */
package ru.brasanex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pc.PcStub;
import renvoza.RenvozaStub;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final String SIGN_IN = "Войти в renvoZa · синхронизировать игры";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder of computer games shared by PcStub and the sign-in test's RenvozaStub. That test
     * writes one game into it.
     */
    private final File pcGames = new File(app.getCacheDir(), "pc");
    /** Any computer link the screens open finds this listener, and waits for its code (none is saved). */
    private final PcStub pc = new PcStub(pcGames, PcScreen.gamesFolder(app), "1234");

    @Before public void computer() throws Exception { pc.start(); }

    @After public void off() { pc.stop(); }

    /** Sign in from PcScreen against the stand-ins, see the account's computer games, sign out. */
    @Test public void signInSyncsAndSignOutClears() throws Exception {
        // A game folder whose dustorex.json holds a title. The title should appear among the
        // account's computer games after sign-in.
        new File(pcGames, "hollow").mkdirs();
        Files.writeString(new File(pcGames, "hollow/dustorex.json").toPath(), "{\"title\":\"Полый рыцарь\"}");
        RenvozaStub renvoza = new RenvozaStub(app.getCacheDir(), pcGames);
        app.getSharedPreferences("renvoza", Context.MODE_PRIVATE).edit()
                .putString("server", "http://127.0.0.1:" + renvoza.start(0) + "/").commit();
        PcScreen screen = null;
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // A phone-side library entry, which sign-in should push to the account before reading
            // the list back.
            Library.Entry mine = new Library.Entry();
            mine.title = "Моя игра";
            mine.pageUrl = "https://renvoza.ru/game/mine/";
            main.library().add(mine);
            // The computer's list shows first; then the link drops (as on leaving the tab) and the
            // code changes, so the sign-in's reload waits for the code.
            app.getSharedPreferences("exepad", Context.MODE_PRIVATE).edit().putString("code", "1234").commit();
            screen = new PcScreen(main);
            screen.load();
            PcScreen shown = screen;
            await(() -> texts(shown).contains("Перевести на телефон"));
            screen.stop();
            app.getSharedPreferences("exepad", Context.MODE_PRIVATE).edit().putString("code", "0000").commit();

            click(shown, SIGN_IN);
            AlertDialog sheet = dialog("Вход в renvoZa");
            // The first EditText is the name and the second the password, in view-tree order.
            List<View> fields = views(sheet.getWindow().getDecorView(), EditText.class);
            ((EditText) fields.get(0)).setText("Вася");
            // Submitting with an empty password must keep the sheet open and show the password
            // error inside it.
            sheet.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(sheet.isShowing());
            assertTrue(texts(sheet.getWindow().getDecorView()).contains("Введите пароль."));

            ((EditText) fields.get(1)).setText("секрет");
            sheet.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits both for the sheet to close and for the computer's game to show, because
            // sign-in finishes in the background.
            await(() -> !sheet.isShowing() && texts(shown).contains("Полый рыцарь"));
            List<String> texts = texts(shown);
            assertTrue(texts.contains("renvoZa · Вася"));
            int section = texts.indexOf("Игры на компьютере");
            // The game must be listed under its section heading, so the heading comes before it in
            // tree order.
            assertTrue(section >= 0 && section < texts.indexOf("Полый рыцарь"));
            // The push went out before the read: the phone's own game came back marked onPhone.
            assertTrue(LibraryCloud.known().stream()
                    .anyMatch(g -> g.onPhone && !g.onPc && g.key.equals("renvoza.ru/game/mine")));

            click(shown, "renvoZa · Вася");
            // The negative button of the account dialog signs out. Afterwards the list loses the
            // account's games and the token is empty.
            dialog("Аккаунт renvoZa").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            await(() -> texts(shown).contains(SIGN_IN));
            assertFalse(texts(shown).contains("Полый рыцарь"));
            assertFalse(main.account().signedIn());
            assertEquals("", main.account().token());
        } finally {
            if (screen != null) screen.stop();
            renvoza.stop();
        }
    }

    /** No server at the set address: the sheet says so and stays open, nobody is signed in. */
    @Test public void unreachableServerIsSaidInTheSheet() throws Exception {
        // Starting and then stopping the server gives a port that nothing listens on any more.
        RenvozaStub gone = new RenvozaStub(app.getCacheDir(), app.getCacheDir());
        int port = gone.start(0);
        gone.stop();
        app.getSharedPreferences("renvoza", Context.MODE_PRIVATE).edit().putString("server", "http://127.0.0.1:" + port).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The callback runs only on a successful sign-in, so reaching it fails the test.
        new AccountSheet(main, main.account()).show(() -> { throw new AssertionError("signed in"); });
        AlertDialog sheet = dialog("Вход в renvoZa");
        List<View> fields = views(sheet.getWindow().getDecorView(), EditText.class);
        ((EditText) fields.get(0)).setText("Вася");
        ((EditText) fields.get(1)).setText("секрет");
        sheet.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The sheet must report the silent server in one of its texts while it stays open.
        await(() -> texts(sheet.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("не отвечает")));
        assertTrue(sheet.isShowing());
        assertFalse(main.account().signedIn());
    }

    /**
     * Searches newest first and only among showing AlertDialogs, so an earlier closed dialog with
     * the same title is skipped. Returns null when none matches, and the caller then fails on
     * first use.
     */
    private static AlertDialog dialog(String title) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d instanceof AlertDialog a && d.isShowing() && title.contentEquals(shadowOf(a).getTitle())) return a;
        }
        return null;
    }

    /**
     * Clicks only the first TextView with exactly this text, in depth-first order. It then idles
     * the looper so the work the click posted runs.
     */
    private static void click(View root, String text) {
        for (View v : views(root, TextView.class))
            if (text.contentEquals(((TextView) v).getText())) { v.performClick(); break; }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View v : views(root, TextView.class)) texts.add(((TextView) v).getText().toString());
        return texts;
    }

    /**
     * Depth-first with each parent before its children, so the list order follows the screen's
     * view tree.
     */
    private static List<View> views(View root, Class<?> kind) {
        List<View> found = new ArrayList<>();
        if (kind.isInstance(root)) found.add(root);
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), kind));
        return found;
    }

    /** Idles the main looper until the background work it waits for has come back. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about ten seconds. If the condition is still false after
        // that, the final assert fails the test.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }
}
