/*
 * Drives ExScreen, the system-setup screen, through each build stage. The test creates and deletes
 * marker files under Ex.rootfs, calls refresh and finds the expected texts. texts walks the view
 * tree depth-first, and find fails with every text it saw. after clicks a button and polls the
 * last TextView, the log, until its last line starts with a given prefix. The second test runs the
 * build itself and checks that it goes through ExService and records a broken state.
 */
package ru.brasanex.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ExScreenTest {
    /**
     * JUnit makes a fresh instance per test, so each test has its own activity; rootfs is read
     * from it, which is why it is declared after.
     */
    final Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    final File rootfs = Ex.rootfs(a);

    static void texts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    static TextView find(View root, String text) {
        List<TextView> all = new ArrayList<>();
        texts(root, all);
        for (TextView t : all) if (t.getText().toString().equals(text)) return t;
        // fail throws, so the null return is never reached.
        fail("no «" + text + "» in " + all.stream().map(t -> t.getText().toString()).toList());
        return null;
    }

    void set(String text, String... paths) {
        for (String p : paths) {
            File f = new File(rootfs, p);
            // Null deletes each path and asserts that it existed; any other text is written into
            // every listed file.
            if (text == null) assertTrue(p, f.delete());
            else Ex.write(f, text);
        }
    }

    /** The log (the screen's last text) once a click's work has ended on a line starting so. */
    static String after(ExScreen screen, String click, String lastLine) throws Exception {
        find(screen, click).performClick();
        String log = "";
        // Polls up to 300 times at 50 ms, about 15 s, idling the main looper each time so posted
        // UI updates land. On timeout the last log is returned as it is, and the caller's
        // assertion fails.
        for (int i = 0; i < 300 && !log.substring(log.lastIndexOf('\n') + 1).startsWith(lastLine); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            List<TextView> all = new ArrayList<>();
            texts(screen, all);
            log = all.get(all.size() - 1).getText().toString();
        }
        return log;
    }

    @Test public void statesForEachStageAndTheCheck() throws Exception {
        ExScreen screen = new ExScreen(a);
        // Before anything is laid out, the check button is disabled and only building is offered.
        find(screen, "Не собрана. Соберётся сама при первой эмуляции или по кнопке.");
        find(screen, "Около 250 МБ из интернета один раз; пакеты Ubuntu телефон докачает сам.");
        assertFalse(find(screen, "Проверить систему").isEnabled());
        find(screen, "Собрать систему");

        // ExStub.lay lays out the system files, and deleting these three markers leaves only the
        // base, as the next refresh shows.
        ex.ExStub.lay(a.getFilesDir());
        set(null, ".ex-hangover-11.16", "opt/x86_64/libgcc_s.so.1", ".ex-gpu");
        // Each row gives the text to write, the files to write it to and, last, the expected stage
        // text, which copyOfRange leaves out of the files.
        String[][] stages = {
                {"x", "opt/x86_64/libgcc_s.so.1", "есть детали — остался слой Windows"},
                {"x", "opt/wine/bin/wine.real", "root/.wine/system.reg", "есть слой Windows — остались видеокарта и DirectX"},
                {"soft драйвер не увидел видеокарту", ".ex-gpu", "есть видеокарта — остался перевод DirectX"},
        };
        screen.refresh();
        find(screen, "Собрана не до конца: есть основа — Linux и переводчик кода");
        assertTrue(find(screen, "Проверить систему").isEnabled());
        // Stages add up, so each refresh still sees the files of earlier rows.
        for (String[] s : stages) {
            set(s[0], Arrays.copyOfRange(s, 1, s.length - 1));
            screen.refresh();
            find(screen, "Собрана не до конца: " + s[s.length - 1]);
        }
        // The text written into .ex-gpu in the third row is read as the driver not seeing the GPU,
        // hence software 2D.
        find(screen, "Видеокарта не ответила: рисуем программно, только 2D");

        // Here every command in the system fails to start, and the check says so line by line.
        String log = after(screen, "Проверить систему", "Видеокарта: ");
        // (?s) lets .* cross newlines, and the four probes must each report the exec failure in
        // this order.
        assertTrue(log, log.matches("(?s)Проверяем…\nТелефон нативно: EX_EXEC_FAILED.*\nПереводчик кода: EX_EXEC_FAILED.*"
                + "\nСлой Windows: EX_EXEC_FAILED.*\nВидеокарта: EX_EXEC_FAILED.*"));
        assertTrue(find(screen, "Проверить систему").isEnabled());

        set("turnip Adreno 740", ".ex-gpu", ".ex-dxvk", "root/.wine/drive_c/windows/system32/d3d11.dll");
        // With a GPU named in .ex-gpu and the DirectX layer in place, the base counts as ready,
        // and the accelerated layer is shown as still to download.
        screen.refresh();
        find(screen, "Базовая среда готова. Ускоренный слой установится при первом запуске.");
        find(screen, "Видеокарта: Adreno 740 (Turnip)");
        find(screen, "скачается");

        set("hangover-11.16", ".ex-hangover-11.16");
        screen.refresh();
        find(screen, "eXen готова к запуску игр");
        find(screen, "Пересобрать систему");
        // In the part's row, the third child holds its state, here present.
        assertEquals("есть", ((TextView) ((ViewGroup) find(screen, ExParts.HANGOVER.what).getParent()).getChildAt(2)).getText());
    }

    /** The build runs under ExService and, here, stops where the display cannot open. */
    @Test public void buildUnderTheServiceEndsInItsMessage() throws Exception {
        ex.ExStub.lay(a.getFilesDir());
        set(null, ".ex-hangover-11.16");
        // With the version marker removed a build is needed. Here it ends when the display cannot
        // open.
        ExScreen screen = new ExScreen(a);
        String log = after(screen, "Собрать систему", "Не получилось: ");
        String last = log.substring(log.lastIndexOf('\n') + 1);
        assertTrue(last, last.startsWith("Не получилось: экран не открылся: "));
        // The build ran as a started service carrying its notification text, and that service was
        // stopped afterwards.
        ShadowApplication app = shadowOf(a.getApplication());
        Intent started = app.getNextStartedService();
        assertEquals(ExService.class.getName(), started.getComponent().getClassName());
        assertEquals("Собираем систему eX", started.getStringExtra("text"));
        assertEquals(ExService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertTrue(find(screen, "Собрать систему").isEnabled());
        // The failure is kept in ex.state under the external files dir, starting with broken and
        // the reason.
        assertTrue(java.nio.file.Files.readString(new File(a.getExternalFilesDir(null), "ex.state").toPath())
                .startsWith("broken экран не открылся"));
    }
}
