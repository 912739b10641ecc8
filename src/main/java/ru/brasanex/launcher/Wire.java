/*
 * Frames messages over a byte stream in both directions: one type byte, an int length in
 * big-endian order, then that many payload bytes. write builds a whole frame under the stream's
 * lock and flushes it. read fills a reused Message and reports the end of the stream. writeText
 * and text convert payloads to and from UTF-8.
 */
package ru.brasanex.launcher;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Сообщения связи с компьютером: байт типа, длина (int) и содержимое.
 *
 * Types are ASCII letters. Phone → computer: 104 hello {code, portal}, 76 list, 86 play here,
 * 84 move to phone, 82 run on the computer (the game id), and from the joypad 107 key {key, down},
 * 112 pointer {x, y, finger, action}, 109 look {dx, dy}. Computer → phone: 65 hello reply
 * {ok, error}, 108 list {games}, 115 status text, 114 ran {ok, text, profile, portal}, 100 done
 * text, 102 picture (PNG or JPEG bytes, portal mode).
 */
final class Wire {

    /** Одно принятое сообщение; {@link #read} заполняет его заново. */
    static final class Message {
        byte type;
        /**
         * Starts empty, so text() on a new Message gives an empty string instead of failing.
         */
        byte[] payload = new byte[0];
    }

    private Wire() {}

    static void writeText(OutputStream out, byte type, String text) throws IOException {
        write(out, type, text == null ? null : text.getBytes(StandardCharsets.UTF_8));
    }

    /** A null payload goes out as an empty one. */
    static void write(OutputStream out, byte type, byte[] payload) throws IOException {
        byte[] body = payload == null ? new byte[0] : payload;
        // Several threads write to one stream (the link and each request); the whole message goes
        // out under the stream's lock so two never interleave.
        synchronized (out) {
            // The DataOutputStream is a throwaway wrapper with no buffer of its own, so flush
            // pushes the frame on to out.
            DataOutputStream data = new DataOutputStream(out);
            data.writeByte(type);
            // writeInt is big-endian, which matches readInt on the reading side.
            data.writeInt(body.length);
            data.write(body);
            data.flush();
        }
    }

    /** Reads the next message into {@code message}; false when the stream has ended. */
    static boolean read(DataInputStream in, Message message) throws IOException {
        int type = in.read();
        // The end of the stream is only noticed before a type byte. A stream that ends inside the
        // length or the payload throws EOFException instead.
        if (type < 0) return false;
        byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        // The fields are set only after the whole payload has arrived, so a failed read leaves the
        // message's previous contents in place.
        message.type = (byte) type;
        message.payload = payload;
        return true;
    }

    static String text(Message message) {
        return new String(message.payload, StandardCharsets.UTF_8);
    }
}
