package ru.brasanex.launcher;
// SKELETON: compiles only; the helper that owns this class replaces it whole.
final class AccountSheet {
    AccountSheet(MainActivity activity, Account account) { }
    void show(Runnable afterSignIn) { }
}
