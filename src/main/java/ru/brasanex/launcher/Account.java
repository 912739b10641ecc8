package ru.brasanex.launcher;
// SKELETON: compiles only; the helper that owns this class replaces it whole.
final class Account {
    boolean signedIn() { return false; }
    String token() { return null; }
    String name() { return null; }
    void forget() { }
}
