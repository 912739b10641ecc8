/*
 * Runs PcScreen against a PcStub that serves one game folder from the cache directory with the
 * code 4321, while the saved preference holds the wrong code 1111. The test walks through the
 * refusal and code prompt, the listing, moving the game to the phone's games folder, and both run
 * modes. It reads the UI only through texts and find, and uses the stub's log to check the order
 * of requests. await, texts and find are package-private statics, so the other tests in this
 * package reuse them.
 */
package ru.brasanex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pc.PcStub;

@RunWith(RobolectricTestRunner.class)
public class PcLinkTest {

    /** PcScreen by cable against the computer's stand-in: code prompt, list, move, run. */
    @Test
    public void linksToTheComputer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File pcGames = new File(activity.getCacheDir(), "pc");
        File game = new File(pcGames, "forest");
        game.mkdirs();
        Files.writeString(new File(game, "dustorex.json").toPath(),
                "{\"title\":\"Лесная тропа\",\"engine\":\"GameMaker\",\"profile\":\"Платформер\"}");
        Files.writeString(new File(game, "index.html").toPath(), "<p>лес</p>");
        activity.getSharedPreferences("exepad", Context.MODE_PRIVATE).edit().putString("code", "1111").commit();
        PcStub pc = new PcStub(pcGames, PcScreen.gamesFolder(activity), "4321");
        pc.start();
        PcScreen screen = new PcScreen(activity);
        try {
            screen.load();
            // The saved code is wrong: the computer refuses it and the screen asks for the code.
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            // The sleep and drain give any late error text from the refused hello time to reach
            // the screen before the check below.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            // The computer answered: a refused code is not reported as a computer that is not there.
            assertFalse(texts(screen).stream().anyMatch(text -> text.startsWith("Компьютер не отвечает")));
            ((EditText) shadowOf(prompt).getView()).setText(" 4321 ");
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await(() -> texts(screen).contains("Перевести на телефон"));
            assertEquals("4321", activity.getSharedPreferences("exepad", Context.MODE_PRIVATE).getString("code", ""));
            List<String> list = texts(screen);
            // The size is shown in KB together with the engine name.
            assertTrue(list.contains("1 КБ  ·  GameMaker"));
            // The first hello is refused with the saved code, and the second, with the typed code,
            // is accepted before the list is fetched.
            assertEquals(List.of("hello wrong code", "hello ok", "list"), pc.log());

            // Move it to the phone: it shows under «Переведённые игры» and the list marks it.
            find(screen, "Перевести на телефон").performClick();
            await(() -> texts(screen).contains("Уже здесь"));
            assertTrue(new File(PcScreen.gamesFolder(activity), "forest/index.html").isFile());
            list = texts(screen);
            // After the move, the title appears twice: once in the moved section above the
            // computer section, and once below it with the "already moved" note.
            int moved = list.indexOf("Переведённые игры"), onPc = list.indexOf("Игры на компьютере");
            assertTrue(moved < list.indexOf("Лесная тропа") && list.indexOf("Лесная тропа") < onPc);
            assertTrue(list.lastIndexOf("Лесная тропа") > onPc && list.contains("уже переведена"));
            assertFalse(find(screen, "Уже здесь").isEnabled());

            // Run on the computer: the screen offers the joypad with the game's layout.
            ShadowAlertDialog.reset();
            find(screen, "Запустить на компьютере  ·  eXepult").performClick();
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent joypad = shadowOf(activity).getNextStartedActivity();
            assertEquals(JoypadActivity.class.getName(), joypad.getComponent().getClassName());
            assertEquals("Платформер", joypad.getStringExtra("profile"));
            assertFalse(joypad.getBooleanExtra("portal", false));

            // Play here: the joypad opens straight away in portal mode.
            find(screen, "Играть здесь, на телефоне  ·  eXeportal").performClick();
            await(() -> shadowOf(activity).peekNextStartedActivity() != null);
            assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("portal", false));
            // Log entries 3 to 6 follow the three from connecting, in the order the buttons were
            // pressed.
            assertEquals(List.of("move forest", "list", "run forest", "play forest"),
                    pc.log().subList(3, 7));
        } finally {
            screen.stop();
            pc.stop();
        }
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // The condition is checked after each drain, so work queued on the looper is seen at
            // once; fail throws and ends the loop.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /** Every TextView's text under root, in drawing order. */
    static List<String> texts(View root) {
        List<String> all = new ArrayList<>();
        // Pre-order, depth first: a view's own text comes before its children's.
        if (root instanceof TextView) all.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) all.addAll(texts(group.getChildAt(i)));
        }
        return all;
    }

    /** The first TextView under root whose text is exactly this. */
    static TextView find(View root, String text) {
        // Matches the exact string with no trimming and returns the first hit in pre-order, or
        // null when nothing matches.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T> T find(View root, Class<T> type) {
        // isInstance also accepts subclasses, and root itself can be the match.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
