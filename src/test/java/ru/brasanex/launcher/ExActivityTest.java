/*
 * Robolectric tests of how ExActivity reads a game folder, chooses its control layout, and stops a
 * launch that this environment cannot finish. game() lays out folders under Ex.localGames, and
 * open() starts the activity with one extra and an optional mode. The private fields status, name,
 * layout and legacyEnv are read by reflection. settled polls the status text until it reaches an
 * expected prefix and the shared ExSession is no longer busy.
 */
package ru.brasanex.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ExActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before public void system() {
        // Ex.stopOwnChildren looks for processes of this uid: one nothing here runs as.
        ShadowProcess.setUid(1_999_999_999);
        ex.ExStub.lay(app.getFilesDir());
    }

    /**
     * Takes pairs of a relative path and its contents, given as a byte array or a UTF-8 string,
     * and creates parent folders as needed. The last mkdirs leaves an empty game folder when no
     * files are given.
     */
    File game(String name, Object... files) throws Exception {
        File folder = new File(Ex.localGames(app), name);
        for (int i = 0; i < files.length; i += 2) {
            File f = new File(folder, (String) files[i]);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), files[i + 1] instanceof byte[] ? (byte[]) files[i + 1]
                    : ((String) files[i + 1]).getBytes(StandardCharsets.UTF_8));
        }
        folder.mkdirs();
        return folder;
    }

    /**
     * The mode extra is added only when one is given. setup() takes the activity through create,
     * start and resume.
     */
    static ExActivity open(String extra, String value, String mode) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ExActivity.class).putExtra(extra, value);
        return Robolectric.buildActivity(ExActivity.class, mode == null ? i : i.putExtra("mode", mode)).setup().get();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /**
     * Idles the main looper first, so status updates posted from background work are applied
     * before the text is read.
     */
    static String status(ExActivity a) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) field(a, "status")).getText().toString();
    }

    /** The status once the launch has stopped on it and given the session back. */
    static String settled(ExActivity a, String awaited) throws Exception {
        // Polls up to 300 times, every 50 ms, for about 15 seconds. A status that never reaches
        // the prefix is still returned for the caller's assert, but a session still busy fails
        // right here.
        for (int i = 0; i < 300 && (!status(a).startsWith(awaited) || ExSession.busy()); i++) Thread.sleep(50);
        assertFalse(ExSession.busy());
        return status(a);
    }

    static String layout(ExActivity a) throws Exception { return ((ExPads.Layout) field(a, "layout")).name; }

    @Test public void launchStopsWhereThisMachineEnds() throws Exception {
        // ExRecipeTest.pe builds an executable that names d3d9.dll, from which the rebuilt recipe
        // reads its API as DirectX 9.
        byte[] pe = ExRecipeTest.pe(0x8664, "d3d9.dll");
        // A recipe from before versions is rebuilt from the folder, saved, and its profile shown.
        File old = game("old", "ex.json", "{\"title\":\"Старая\",\"recipe\":{\"version\":1,\"profile\":\"Гонки\"}}",
                "www/.keep", "", "Game.exe", pe);
        ExActivity a = open(ExActivity.EXTRA_GAME, "old", null);
        String stop = settled(a, "Экран не открылся: ");
        assertTrue(stop, stop.startsWith("Экран не открылся: "));
        // The profile of the rebuilt recipe replaces the old saved one and gives the RPG_MAKER
        // layout.
        assertEquals(ExPads.RPG_MAKER, layout(a));
        JSONObject saved = new JSONObject(Files.readString(new File(old, "ex.json").toPath()));
        assertEquals("Старая", saved.getString("title"));
        assertEquals(2, saved.getJSONObject("recipe").getInt("version"));
        assertEquals("DirectX 9", saved.getJSONObject("recipe").getString("api"));

        // A game moved from the computer whose dustorex.json has no recipe gets one built and saved too.
        File moved = game("moved", "dustorex.json", "{\"title\":\"С компьютера\"}", "www/.keep", "", "Game.exe", pe);
        settled(open(ExActivity.EXTRA_FOLDER, moved.getPath(), null), "Экран не открылся: ");
        assertEquals("DirectX 9", new JSONObject(Files.readString(new File(moved, "ex.json").toPath()))
                .getJSONObject("recipe").getString("api"));

        // A folder that holds the anti-cheat setup must stop on the refusal message.
        File guarded = game("guarded", "Game.exe", pe, "EasyAntiCheat/EasyAntiCheat_Setup.exe", "");
        assertTrue(settled(open(ExActivity.EXTRA_FOLDER, guarded.getPath(), null), "Играть не получится")
                .startsWith("Играть не получится: Easy Anti-Cheat проверяет"));
        // A current-version recipe in a folder with no executable ends on the nothing-to-run
        // message.
        File empty = game("empty", "ex.json", "{\"recipe\":{\"version\":2}}");
        assertEquals("В сборке не нашлось, что запускать.", settled(open(ExActivity.EXTRA_FOLDER, empty.getPath(), null), "В"));

        // A missing folder, an unknown id and an id that climbs out with .. all end on the same
        // folder-not-found message.
        for (ExActivity missing : new ExActivity[]{open(ExActivity.EXTRA_FOLDER, new File(empty, "gone").getPath(), null),
                open(ExActivity.EXTRA_GAME, "no-such-game", null), open(ExActivity.EXTRA_GAME, "../empty", null)})
            assertEquals("Папка с игрой не найдена. Эмулируйте игру заново.", settled(missing, "Папка"));
    }

    /** ex.json, else dustorex.json; the saved profile, else the recipe's, else mouse and keyboard. */
    @Test public void readsTheFolderAndChoosesTheProfile() throws Exception {
        Object other = new Object();
        // Holding the session under another owner makes every screen-mode open stop before
        // launching. Only the reading of the folder is exercised.
        assertTrue(ExSession.acquire(other));
        try {
            File racer = game("racer", "ex.json", "{\"title\":\"Гонщик\",\"recipe\":{\"version\":2,\"profile\":\"Гонки\"}}",
                    "dustorex.json", "{\"title\":\"Старое\",\"engine\":\"Ren'Py\"}");
            // This ex.json is broken JSON, so dustorex.json supplies the title, the NOVEL layout
            // from its engine, and the legacy env.
            File novel = game("novel", "ex.json", "{", "dustorex.json", "{\"title\":\"Повесть\",\"engine\":\"Ren'Py\",\"env\":{\"A\":\"1\"}}");
            // An empty folder falls back to its folder name as the title and to the DESKTOP
            // layout.
            File bare = game("bare");
            String[][] cases = {{racer.getPath(), "Гонщик", "Гонки"}, {novel.getPath(), "Повесть", ExPads.NOVEL},
                    {bare.getPath(), "bare", ExPads.DESKTOP}};
            for (String[] c : cases) {
                ExActivity a = open(ExActivity.EXTRA_FOLDER, c[0], "screen");
                // Screen mode with the session taken launches nothing and says so.
                assertEquals("Другая игра eX уже работает.", status(a));
                assertEquals(c[1], field(a, "name"));
                assertEquals(c[2], layout(a));
            }
            // legacyEnv holds the env object taken from dustorex.json.
            assertEquals("1", ((JSONObject) field(open(ExActivity.EXTRA_FOLDER, novel.getPath(), "screen"), "legacyEnv")).get("A"));
            // A layout saved in ex-controls under the folder's absolute path wins over the
            // recipe's profile.
            app.getSharedPreferences("ex-controls", Context.MODE_PRIVATE).edit()
                    .putString(racer.getAbsolutePath(), ExPads.FIGHTING).commit();
            assertEquals(ExPads.FIGHTING, layout(open(ExActivity.EXTRA_FOLDER, racer.getPath(), "screen")));
        } finally {
            // Released in finally, so a failed assert does not leave the session taken for later
            // tests.
            ExSession.release(other);
        }
    }
}
