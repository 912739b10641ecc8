/*
 * Tests Library's saved game list and LibraryCloud's matching keys under Robolectric. Each test
 * writes through one Library and then builds a new one on the same application context, which
 * re-reads what was saved to the files directory. Between them, the tests cover replacing an entry
 * by gameKey, counting play time with startedPlaying and stoppedPlaying, loading old or damaged
 * index files, and normalising page URLs into cloud keys.
 */
package ru.brasanex.launcher;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    final Context c = RuntimeEnvironment.getApplication();

    /**
     * Only the key and title are set; every other field keeps its default, so each test sets just
     * what it checks.
     */
    static Library.Entry entry(String key, String title) {
        Library.Entry e = new Library.Entry();
        e.gameKey = key;
        e.title = title;
        return e;
    }

    @Test public void oneRecordPerGameKeyKeptAcrossAReload() {
        Library library = new Library(c);
        Library.Entry first = entry("renvoza.ru/g/1", "Первая");
        library.add(first);
        library.add(entry("renvoza.ru/g/2", "Вторая"));
        // Two entries with a null key are both kept, because null keys never replace each other;
        // the final count of 4 depends on this.
        library.add(entry(null, "Без ключа"));
        library.add(entry(null, "Без ключа"));
        // The game started 7 minutes 59 seconds ago. stoppedPlaying counts only whole minutes, so
        // the 59 seconds are dropped and it returns 7.
        first.playStartedAt = System.currentTimeMillis() - 7 * 60_000 - 59_000;
        assertEquals(7, library.stoppedPlaying(first));
        library.startedPlaying(first);
        assertTrue(first.launched);

        // A second download of the same game replaces the record and keeps its play time.
        Library.Entry again = entry("renvoza.ru/g/1", "Первая, заново");
        again.exId = "g1";
        library.add(again);
        // New entries go in at the front, so the two keyless ones added last sit at 0 and 1. The
        // replacement takes the old record's place at index 3 and carries over its minutes and
        // launched flag.
        assertEquals(4, library.all().size());
        assertSame(again, library.all().get(3));
        assertEquals(7, again.playedMinutes);
        assertTrue(again.launched);

        Library reloaded = new Library(c);
        assertEquals(4, reloaded.all().size());
        Library.Entry back = reloaded.all().get(3);
        assertEquals("Первая, заново", back.title);
        assertEquals("g1", back.exId);
        assertEquals(7, back.playedMinutes);
        assertTrue(back.launched);
        // A session that was running is not carried across a reload.
        assertEquals(0, back.playStartedAt);
        assertNull(reloaded.all().get(0).gameKey);
        assertNull(reloaded.all().get(1).exId);
        assertEquals("Вторая", reloaded.all().get(2).title);
    }

    @Test public void playTimeCountsWholeMinutesUpToADay() {
        Library library = new Library(c);
        Library.Entry e = entry("k", "Игра");
        library.add(e);
        long now = System.currentTimeMillis();
        // Each pair is elapsed milliseconds and expected minutes. 119 s gives 1, 59 s gives 0, a
        // start an hour in the future gives 0, a day plus one minute gives 0, and exactly 24 hours
        // gives 1440.
        long[][] spans = {{119_000, 1}, {59_000, 0}, {-3_600_000, 0}, {24 * 3_600_000L + 60_000, 0}, {24 * 3_600_000L, 1440}};
        long total = 0;
        for (long[] s : spans) {
            e.playStartedAt = now - s[0];
            assertEquals(s[1], library.stoppedPlaying(e));
            assertEquals(0, e.playStartedAt);
            // The first stop reset playStartedAt to 0, so stopping again right away adds nothing.
            assertEquals(0, library.stoppedPlaying(e));
            total += s[1];
        }
        // The sum 1 + 1440 = 1441 must be what a fresh Library reads back, which shows every stop
        // was saved.
        assertEquals(total, new Library(c).all().get(0).playedMinutes);
    }

    @Test public void oldAndBrokenIndexes() throws Exception {
        File index = new File(c.getFilesDir(), "library.json");
        // Of the four array elements, only two survive the load. The first, which carries played
        // minutes, comes back as launched; the second gets the default title.
        Files.writeString(index.toPath(), "[{\"gameKey\":\"a\",\"playedMinutes\":3,\"exId\":null},{\"gameKey\":\"b\"},5,{\"gameKey\":\"c\"}]");
        Library library = new Library(c);
        assertEquals(2, library.all().size());
        assertTrue(library.all().get(0).launched);
        assertFalse(library.all().get(1).launched);
        assertNull(library.all().get(0).exId);
        assertEquals("Игра", library.all().get(1).title);
    }

    @Test public void cloudKeyIgnoresSchemeCaseQueryAndSlashes() {
        String[][] cases = {
                {"HTTPS://WWW.Renvoza.ru/Game/7/?from=store#top", "renvoza.ru/game/7"},
                {"http://renvoza.ru/game/7//", "renvoza.ru/game/7"},
                {"  renvoza.ru/game/7#x ", "renvoza.ru/game/7"},
                {"https://www.", null}, {"  ", null}, {null, null},
        };
        // The input string is also the assertion message, so a failure names the case that broke.
        for (String[] t : cases) assertEquals(t[0], t[1], LibraryCloud.normalise(t[0]));
        // With no pageUrl, the key is the lowercased gameKey. Once pageUrl is set, its normalised
        // form is used instead.
        Library.Entry e = entry("Key.zip", "x");
        assertEquals("key.zip", LibraryCloud.keyOf(e));
        e.pageUrl = "https://renvoza.ru/game/7";
        assertEquals("renvoza.ru/game/7", LibraryCloud.keyOf(e));
    }
}
