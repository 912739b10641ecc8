package ru.brasanex.launcher;

// Одна сессия за раз: владелец захватывает её и освобождает.
final class ExSession {

    private static Object owner;

    /**
     * Compares by identity; the current owner acquiring again also returns true.
     */
    static synchronized boolean acquire(Object who) {
        if (owner != null) return owner == who;
        owner = who;
        return true;
    }

    static synchronized void release(Object who) {
        if (owner == who) owner = null;
    }

    static synchronized boolean busy() { return owner != null; }
}
