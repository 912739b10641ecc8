/*
 * Holds a fixed table of keyboard keys, each pairing an uppercase id with an evdev code and a
 * lower and upper keysym, and turns that table into an XKB keymap string. The static initializer
 * fills the table once through the two add overloads, storing each code shifted by 8 so it is
 * already an XKB keycode. code and modifierBit answer per-key lookups by id. text walks the same
 * table twice, in insertion order, to emit matching keycodes and symbols sections, so each key
 * appears in both under the same name.
 */
package ru.brasanex.launcher;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class ExKeymap {
    /**
     * Insertion order is kept so the keycodes and symbols sections list keys in the order of the
     * static block; the map is only written during class initialization.
     */
    private static final Map<String, Key> KEYS = new LinkedHashMap<>();

    static {
        // Two-keysym entries give the unshifted and the shifted symbol; one-keysym entries repeat
        // the same symbol for both, which text then treats as a single-level key.
        add("ESC", 1, "Escape"); add("1", 2, "1", "exclam"); add("2", 3, "2", "at");
        add("3", 4, "3", "numbersign"); add("4", 5, "4", "dollar"); add("5", 6, "5", "percent");
        add("6", 7, "6", "asciicircum"); add("7", 8, "7", "ampersand"); add("8", 9, "8", "asterisk");
        add("9", 10, "9", "parenleft"); add("0", 11, "0", "parenright"); add("MINUS", 12, "minus", "underscore");
        add("EQUALS", 13, "equal", "plus"); add("BACKSPACE", 14, "BackSpace"); add("TAB", 15, "Tab");
        add("Q", 16, "q", "Q"); add("W", 17, "w", "W"); add("E", 18, "e", "E"); add("R", 19, "r", "R");
        add("T", 20, "t", "T"); add("Y", 21, "y", "Y"); add("U", 22, "u", "U"); add("I", 23, "i", "I");
        add("O", 24, "o", "O"); add("P", 25, "p", "P"); add("LBRACKET", 26, "bracketleft", "braceleft");
        add("RBRACKET", 27, "bracketright", "braceright"); add("ENTER", 28, "Return");
        add("LCTRL", 29, "Control_L"); add("A", 30, "a", "A"); add("S", 31, "s", "S");
        add("D", 32, "d", "D"); add("F", 33, "f", "F"); add("G", 34, "g", "G"); add("H", 35, "h", "H");
        add("J", 36, "j", "J"); add("K", 37, "k", "K"); add("L", 38, "l", "L");
        add("SEMICOLON", 39, "semicolon", "colon"); add("QUOTE", 40, "apostrophe", "quotedbl");
        add("GRAVE", 41, "grave", "asciitilde"); add("LSHIFT", 42, "Shift_L");
        add("BACKSLASH", 43, "backslash", "bar"); add("Z", 44, "z", "Z"); add("X", 45, "x", "X");
        add("C", 46, "c", "C"); add("V", 47, "v", "V"); add("B", 48, "b", "B");
        add("N", 49, "n", "N"); add("M", 50, "m", "M"); add("COMMA", 51, "comma", "less");
        add("PERIOD", 52, "period", "greater"); add("SLASH", 53, "slash", "question");
        add("RSHIFT", 54, "Shift_R"); add("LALT", 56, "Alt_L"); add("SPACE", 57, "space");
        add("CAPSLOCK", 58, "Caps_Lock"); add("F1", 59, "F1"); add("F2", 60, "F2");
        add("F3", 61, "F3"); add("F4", 62, "F4"); add("F5", 63, "F5"); add("F6", 64, "F6");
        add("F7", 65, "F7"); add("F8", 66, "F8"); add("F9", 67, "F9"); add("F10", 68, "F10");
        add("F11", 87, "F11"); add("F12", 88, "F12"); add("RCTRL", 97, "Control_R");
        add("RALT", 100, "Alt_R"); add("HOME", 102, "Home"); add("UP", 103, "Up");
        add("PAGEUP", 104, "Prior"); add("LEFT", 105, "Left"); add("RIGHT", 106, "Right");
        add("END", 107, "End"); add("DOWN", 108, "Down"); add("PAGEDOWN", 109, "Next");
        add("INSERT", 110, "Insert"); add("DELETE", 111, "Delete");
    }

    private ExKeymap() {}

    /**
     * XKB keycodes sit 8 above evdev codes, which is why text declares minimum = 8; for example
     * ESC with evdev 1 is stored as 9, and A with 30 is stored as 38.
     */
    private static void add(String id, int evdevCode, String lower, String upper) {
        KEYS.put(id, new Key(evdevCode + 8, lower, upper));
    }

    private static void add(String id, int evdevCode, String key) {
        add(id, evdevCode, key, key);
    }

    /**
     * Returns the XKB keycode, evdev plus 8, matching ids case-insensitively by uppercasing with
     * the root locale so the result does not depend on the device language; "space" gives 65, and
     * an id not in the table, null included, yields -1.
     */
    static int code(String id) {
        Key key = KEYS.get(id == null ? "" : id.toUpperCase(Locale.ROOT));
        return key == null ? -1 : key.code;
    }

    /**
     * Returns the X11 modifier mask bit for a modifier key: Shift 1, Lock 2, Control 4, Mod1 8,
     * matching the modifier_map lines text emits for the same keysyms; any other id or null gives
     * 0, and the bits are distinct so results can be combined with OR.
     */
    static int modifierBit(String id) {
        if (id == null) return 0;
        switch (id.toUpperCase(Locale.ROOT)) {
            case "LSHIFT": case "RSHIFT": return 1;
            case "CAPSLOCK": return 2;
            case "LCTRL": case "RCTRL": return 4;
            case "LALT": case "RALT": return 8;
            default: return 0;
        }
    }

    /**
     * Builds one complete xkb_keymap block with keycodes, types, compatibility and symbols
     * sections; the 8192 capacity is only an initial size and the builder grows if needed.
     */
    static String text() {
        StringBuilder xkb = new StringBuilder(8192);
        xkb.append("xkb_keymap {\n");
        // The range 8 to 255 covers every stored code, since the table's evdev codes run from 1 to
        // 111, giving keycodes 9 to 119.
        xkb.append("xkb_keycodes \"ex\" {\n    minimum = 8;\n    maximum = 255;\n");
        for (Map.Entry<String, Key> entry : KEYS.entrySet()) {
            xkb.append("    <").append(entry.getKey()).append("> = ").append(entry.getValue().code).append(";\n");
        }
        xkb.append("};\n");
        xkb.append("xkb_types \"ex\" {\n");
        xkb.append("    virtual_modifiers NumLock,Alt,LevelThree;\n");
        // ONE_LEVEL ignores modifiers, TWO_LEVEL switches only on Shift, and ALPHABETIC also maps
        // Lock to the second level, so Caps Lock capitalizes letters but not digits or
        // punctuation.
        xkb.append("    type \"ONE_LEVEL\" {\n        modifiers = none;\n        map[none] = Level1;\n        level_name[Level1] = \"Any\";\n    };\n");
        xkb.append("    type \"TWO_LEVEL\" {\n        modifiers = Shift;\n        map[none] = Level1;\n        map[Shift] = Level2;\n        level_name[Level1] = \"Base\";\n        level_name[Level2] = \"Shift\";\n    };\n");
        xkb.append("    type \"ALPHABETIC\" {\n        modifiers = Shift+Lock;\n        map[none] = Level1;\n        map[Shift] = Level2;\n        map[Lock] = Level2;\n        level_name[Level1] = \"Base\";\n        level_name[Level2] = \"Caps\";\n    };\n");
        xkb.append("};\n");
        xkb.append("xkb_compatibility \"ex\" {\n");
        xkb.append("    virtual_modifiers NumLock,Alt,LevelThree;\n");
        xkb.append("    interpret.useModMapMods= AnyLevel;\n");
        // Key repeat is turned off for interpreted keys, and useModMapMods lets modifier-mapped
        // keysyms apply their modifiers on any level.
        xkb.append("    interpret.repeat= False;\n");
        xkb.append("    interpret Shift_L+AnyOf(all) {\n        action= SetMods(modifiers=Shift,clearLocks);\n    };\n");
        xkb.append("    interpret Shift_R+AnyOf(all) {\n        action= SetMods(modifiers=Shift,clearLocks);\n    };\n");
        xkb.append("    interpret Control_L+AnyOf(all) {\n        action= SetMods(modifiers=Control,clearLocks);\n    };\n");
        xkb.append("    interpret Control_R+AnyOf(all) {\n        action= SetMods(modifiers=Control,clearLocks);\n    };\n");
        xkb.append("    interpret Alt_L+AnyOf(all) {\n        action= SetMods(modifiers=Mod1,clearLocks);\n    };\n");
        xkb.append("    interpret Alt_R+AnyOf(all) {\n        action= SetMods(modifiers=Mod1,clearLocks);\n    };\n");
        // Caps Lock uses LockMods, so a press toggles Lock on or off instead of holding it only
        // while pressed like the SetMods keys above.
        xkb.append("    interpret Caps_Lock+AnyOf(all) {\n        action= LockMods(modifiers=Lock);\n    };\n");
        // Fallback for keysyms not matched above: they set whatever real modifiers modifier_map
        // assigns to them.
        xkb.append("    interpret Any+Any {\n        action= SetMods(modifiers=modMapMods,clearLocks);\n    };\n");
        xkb.append("};\n");
        xkb.append("xkb_symbols \"ex\" {\n");
        xkb.append("    name[Group1] = \"eX\";\n");
        for (Map.Entry<String, Key> entry : KEYS.entrySet()) {
            Key key = entry.getValue();
            // Type choice by example: "Escape"/"Escape" is ONE_LEVEL, "q"/"Q" is ALPHABETIC
            // because the lower symbol is a single letter, and "1"/"exclam" or
            // "minus"/"underscore" is TWO_LEVEL.
            String type = key.lower.equals(key.upper) ? "ONE_LEVEL"
                    : key.lower.length() == 1 && Character.isLetter(key.lower.charAt(0)) ? "ALPHABETIC" : "TWO_LEVEL";
            xkb.append("    key <").append(entry.getKey()).append("> {").append(" type= \"").append(type).append("\", [ ")
                    .append(key.lower);
            // Single-level keys list one symbol; Q, for example, becomes key <Q> { type=
            // "ALPHABETIC", [ q, Q ] };.
            if (!key.lower.equals(key.upper)) xkb.append(", ").append(key.upper);
            xkb.append(" ] };\n");
        }
        // These map the same keysyms whose bits modifierBit reports, so Shift, Lock, Control and
        // Mod1 agree between the lookup and the keymap.
        xkb.append("    modifier_map Shift { Shift_L, Shift_R };\n");
        xkb.append("    modifier_map Lock { Caps_Lock };\n");
        xkb.append("    modifier_map Control { Control_L, Control_R };\n");
        xkb.append("    modifier_map Mod1 { Alt_L, Alt_R };\n");
        xkb.append("};\n");
        xkb.append("};\n");
        return xkb.toString();
    }

    /**
     * Immutable table row: code already includes the +8 offset, and lower and upper are keysym
     * names written verbatim into the symbols section.
     */
    private static final class Key {
        final int code;
        final String lower;
        final String upper;

        Key(int code, String lower, String upper) {
            this.code = code;
            this.lower = lower;
            this.upper = upper;
        }
    }
}
