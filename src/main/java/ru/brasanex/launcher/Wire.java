package ru.brasanex.launcher;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
// SKELETON: compiles only; the helper that owns this class replaces it whole.
final class Wire {
    static final class Message { byte type; byte[] payload; }
    static void writeText(OutputStream out, byte type, String text) throws IOException { }
    static void write(OutputStream out, byte type, byte[] payload) throws IOException { }
    static boolean read(DataInputStream in, Message message) throws IOException { return false; }
    static String text(Message message) { return ""; }
}
