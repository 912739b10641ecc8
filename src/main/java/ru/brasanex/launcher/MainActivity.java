package ru.brasanex.launcher;
import android.app.Activity;
// SKELETON: compiles only; the helper that owns this class replaces it whole.
public class MainActivity extends Activity implements LibraryScreen.Host {
    Account account() { return null; }
    Library library() { return null; }
    @Override public void play(Library.Entry entry) { }
    @Override public void playEx(Library.Entry entry) { }
    @Override public void emulate(Library.Entry entry) { }
    @Override public void installEx(Library.Entry entry) { }
    @Override public void install(Library.Entry entry) { }
    @Override public void forget(Library.Entry entry) { }
    @Override public void openPage(Library.Entry entry) { }
}
