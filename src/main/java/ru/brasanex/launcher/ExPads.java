/*
 * Builds the on-screen control layouts for a touch pad. Each layout is assembled by a private
 * factory that appends controls and their key bindings side by side. build maps a layout name to
 * its factory and falls back to the shooter layout for null or unknown names, while suggest maps a
 * game engine name to a default style. A control's index equals its position in both controls and
 * keys, which is what lets keysOf find its bindings. Positions, sizes and radii are fractions of
 * the screen.
 */
package ru.brasanex.launcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Каталог раскладок экранного управления. Раскладка выбирается по имени;
 * по движку игры подсказывается подходящий стиль ({@link #suggest}).
 */
final class ExPads {

    static final String SHOOTER     = "Шутер и хоррор";
    static final String PLATFORMER  = "Платформер";
    static final String RPG_MAKER   = "RPG Maker";
    static final String RACING      = "Гонки";
    static final String DESKTOP     = "Мышь и клавиатура";
    static final String NOVEL       = "Новелла";
    static final String FIGHTING    = "Файтинг";
    static final String MINECRAFT   = "Майнкрафт";
    static final String ROBLOX      = "Роблокс";
    /**
     * Holds the same string as SHOOTER, so build resolves it to the shooter layout.
     */
    static final String SHOOTER_PC  = SHOOTER;

    /** Раскладки, доступные для выбора. */
    static final String[] NAMES = {SHOOTER, PLATFORMER, RPG_MAKER, NOVEL, DESKTOP, RACING, FIGHTING};

    static final int DEAD_ZONE = 260;

    /**
     * Стиль управления для игры по её движку. Для неизвестного движка —
     * мышь и клавиатура.
     */
    static String suggest(String engine) {
        // Checked before the switch because switching on a null String throws
        // NullPointerException.
        if (engine == null) return DESKTOP;
        switch (engine) {
            case "RPG Maker":
                return RPG_MAKER;
            case "Ren'Py":
                return NOVEL;
            case "GameMaker":
                return PLATFORMER;
            // These three engines fall through to default, so they get the same result as any
            // unlisted engine.
            case "Unity":
            case "Unreal Engine":
            case "Godot":
            default:
                return DESKTOP;
        }
    }

    /** Проверяет, есть ли раскладка с таким именем. */
    static boolean known(String name) {
        if (name == null) return false;
        for (String n : NAMES) if (n.equals(name)) return true;
        // Names outside NAMES that still count as known: MINECRAFT and ROBLOX.
        return MINECRAFT.equals(name) || ROBLOX.equals(name) || SHOOTER.equals(name);
    }

    /**
     * Builds a whole layout just to read its note. An unknown name therefore yields the shooter
     * note.
     */
    static String note(String name) { return build(name).note; }

    static Layout build(String name) {
        // Null is replaced by "" because a String switch on null throws. "" matches no case and
        // lands in default, so the shooter layout is built.
        switch (name == null ? "" : name) {
            case PLATFORMER:  return platformer();
            case RPG_MAKER:   return rpgMaker();
            case NOVEL:       return novel();
            case DESKTOP:     return desktop();
            case RACING:      return racing();
            case FIGHTING:    return fighting();
            case MINECRAFT:   return minecraft();
            case ROBLOX:      return roblox();
            case SHOOTER:
            default:          return shooter();
        }
    }

    /** Шутер и хоррор: стик слева, взгляд на правой половине экрана. */
    private static Layout shooter() {
        // The look speed of 2.2 replaces the 1.6 field default. The look region runs from x 0.34
        // across a width of 0.66, reaching the right edge at 1.0.
        Layout l = start(SHOOTER, "Левый стик — идти, правая половина — осмотреться");
        l.look = 2.2f;
        // Added first, so the look region gets index 0 and the stick gets index 1.
        look(l, 0.34f, 0f, 0.66f, 1f);
        // Key order is up, down, left, right. The stick hint becomes "W S A D".
        stick(l, "Идти", 0.13f, 0.66f, 0.26f, "boots", new String[]{"W", "S", "A", "D"});
        button(l, "Огонь",     "MOUSE_L",  0.885f, 0.86f, 0.125f, "ЛКМ",     "fire");
        button(l, "Прицел",    "MOUSE_R",  0.885f, 0.58f, 0.100f, "ПКМ",     "aim");
        button(l, "Прыжок",    "SPACE",    0.700f, 0.86f, 0.105f, "Пробел",  "jump");
        button(l, "Присесть",  "LCTRL",    0.555f, 0.86f, 0.095f, "Ctrl",    "crouch");
        button(l, "Бег",       "LSHIFT",   0.400f, 0.86f, 0.095f, "Shift",   "run");
        button(l, "Взять",     "E",        0.700f, 0.58f, 0.090f, "E",       "hand");
        button(l, "Фонарь",    "F",        0.555f, 0.58f, 0.085f, "F",       "torch");
        button(l, "Меню",      "ESC",      0.955f, 0.10f, 0.075f, "Esc",     "menu");
        return l;
    }

    private static Layout platformer() {
        Layout l = start(PLATFORMER, "Крестовина слева, прыжок и удар справа");
        // The same up, down, left, right order as a stick, with arrow key names. The hint becomes
        // "UP DOWN LEFT RIGHT".
        pad(l, "Ход", 0.14f, 0.68f, 0.27f, new String[]{"UP", "DOWN", "LEFT", "RIGHT"});
        button(l, "Прыжок",  "SPACE", 0.880f, 0.78f, 0.125f, "Пробел", "jump");
        button(l, "Действие","Z",     0.700f, 0.86f, 0.100f, "Z",      "letter");
        button(l, "Второе",  "X",     0.700f, 0.60f, 0.100f, "X",      "letter");
        button(l, "Бег",     "LSHIFT",0.530f, 0.86f, 0.095f, "Shift",  "run");
        button(l, "Меню",    "ESC",   0.955f, 0.10f, 0.075f, "Esc",    "menu");
        return l;
    }

    /** RPG Maker: D-pad слева, OK справа, Cancel рядом. */
    private static Layout rpgMaker() {
        Layout l = start(RPG_MAKER, "Стрелки слева, Z — «ок», X — «отмена»");
        pad(l, "Ход", 0.14f, 0.66f, 0.28f, new String[]{"UP", "DOWN", "LEFT", "RIGHT"});
        button(l, "Ок",     "Z",      0.880f, 0.80f, 0.130f, "Z / Enter", "ok");
        button(l, "Отмена", "X",      0.690f, 0.62f, 0.105f, "X",         "cancel");
        button(l, "Бег",    "LSHIFT", 0.690f, 0.88f, 0.095f, "Shift",     "run");
        button(l, "Меню",   "ESC",    0.955f, 0.10f, 0.075f, "Esc",       "menu");
        return l;
    }

    /** Новелла: всё кликом по экрану. */
    private static Layout novel() {
        Layout l = start(NOVEL, "Тап по экрану — дальше по тексту");
        // Marks the layout as driven by the screen pointer, and the look region below covers the
        // full screen from 0,0 to 1,1.
        l.pointer = true;
        look(l, 0f, 0f, 1f, 1f);
        button(l, "Дальше",    "MOUSE_L",  0.900f, 0.86f, 0.115f, "ЛКМ",    "next");
        button(l, "Пропуск",   "LCTRL",    0.720f, 0.86f, 0.095f, "Ctrl",   "skip");
        button(l, "Назад",     "PAGEUP",   0.560f, 0.86f, 0.085f, "PgUp",   "letter");
        button(l, "Скрыть",    "H",        0.400f, 0.86f, 0.085f, "H",      "eye");
        button(l, "Меню",      "ESC",      0.955f, 0.10f, 0.075f, "Esc",    "menu");
        return l;
    }

    /** Раскладка по умолчанию. Экран — тачпад: где нажали, туда и указатель. */
    private static Layout desktop() {
        Layout l = start(DESKTOP, "Экран — тачпад: где нажали, туда и указатель");
        l.pointer = true;
        look(l, 0f, 0f, 1f, 1f);
        button(l, "ЛКМ",      "MOUSE_L", 0.900f, 0.86f, 0.100f, "клик",    "mouseL");
        button(l, "ПКМ",      "MOUSE_R", 0.900f, 0.62f, 0.085f, "правая",  "mouseR");
        stick(l, "Идти", 0.12f, 0.70f, 0.22f, "stick", new String[]{"W", "S", "A", "D"});
        button(l, "Пробел",   "SPACE",   0.720f, 0.86f, 0.090f, "прыжок",  "jump");
        button(l, "Ввод",     "ENTER",   0.560f, 0.86f, 0.085f, "Enter",   "ok");
        button(l, "Действие", "E",       0.560f, 0.60f, 0.085f, "E",       "hand");
        button(l, "Меню",     "ESC",     0.955f, 0.10f, 0.075f, "Esc",     "menu");
        return l;
    }

    private static Layout minecraft() {
        Layout l = start(MINECRAFT, "Стик — идти, правая половина — камера, удар и блок под правой рукой");
        // Sets the look speed to 2.0, which lies between the shooter's 2.2 and the 1.6 default.
        l.look = 2.0f;
        look(l, 0.34f, 0f, 0.66f, 1f);
        stick(l, "Идти",      0.13f, 0.66f, 0.26f, "boots", new String[]{"W", "S", "A", "D"});
        button(l, "Удар",      "MOUSE_L", 0.885f, 0.86f, 0.120f, "ЛКМ",   "pick");
        button(l, "Поставить", "MOUSE_R", 0.885f, 0.58f, 0.105f, "ПКМ",   "cube");
        button(l, "Прыжок",    "SPACE",   0.700f, 0.86f, 0.105f, "Пробел","jump");
        button(l, "Красться",  "LSHIFT",  0.555f, 0.86f, 0.095f, "Shift", "sneak");
        button(l, "Инвентарь", "E",       0.700f, 0.58f, 0.090f, "E",     "bag");
        button(l, "Бросить",   "Q",       0.555f, 0.58f, 0.080f, "Q",     "throw");
        button(l, "Меню",      "ESC",     0.955f, 0.10f, 0.075f, "Esc",   "menu");
        return l;
    }

    private static Layout roblox() {
        Layout l = start(ROBLOX, "Стик — идти, правая половина — камера, прыжок под большим пальцем");
        l.look = 2.0f;
        look(l, 0.34f, 0f, 0.66f, 1f);
        stick(l, "Идти",      0.13f, 0.66f, 0.26f, "boots", new String[]{"W", "S", "A", "D"});
        button(l, "Прыжок",    "SPACE",   0.885f, 0.84f, 0.130f, "Пробел", "jump");
        button(l, "Действие",  "MOUSE_L", 0.885f, 0.55f, 0.100f, "ЛКМ",   "hand");
        button(l, "E",         "E",       0.700f, 0.84f, 0.090f, "E",     "letter");
        button(l, "Рюкзак",    "GRAVE",   0.700f, 0.55f, 0.080f, "`",     "bag");
        button(l, "Меню",      "ESC",     0.955f, 0.10f, 0.075f, "Esc",   "menu");
        return l;
    }

    private static Layout racing() {
        Layout l = start(RACING, "Руль крутится пальцем, справа педали, между ними ручник и передачи");
        // Up and down are empty strings, so the wheel only binds left and right. hint skips the
        // empty entries and produces "LEFT RIGHT", while the keys array keeps all four slots.
        stick(l, "Руль",  0.155f, 0.60f, 0.30f, "wheel", new String[]{"", "", "LEFT", "RIGHT"});
        button(l, "Газ",     "UP",     0.915f, 0.74f, 0.145f, "↑",      "gas");
        button(l, "Тормоз",  "DOWN",   0.745f, 0.86f, 0.115f, "↓",      "brake");
        button(l, "Ручник",  "SPACE",  0.600f, 0.80f, 0.100f, "Пробел", "handbrake");
        button(l, "Передача ↑","LSHIFT",0.745f, 0.52f, 0.090f, "Shift", "gearup");
        button(l, "Передача ↓","LCTRL", 0.600f, 0.46f, 0.085f, "Ctrl",  "geardown");
        button(l, "Камера",    "C",     0.460f, 0.86f, 0.080f, "C",     "camera");
        button(l, "Меню",      "ESC",   0.955f, 0.10f, 0.075f, "Esc",   "menu");
        return l;
    }

    private static Layout fighting() {
        Layout l = start(FIGHTING, "Крестовина слева, четыре удара справа, блок между ними");
        // This pad binds W S A D letters instead of arrows, so its hint reads "W S A D".
        pad(l, "Ход", 0.14f, 0.64f, 0.28f, new String[]{"W", "S", "A", "D"});
        button(l, "ПУ", "J", 0.790f, 0.62f, 0.095f, "передний удар", "fist");
        button(l, "ЗУ", "I", 0.925f, 0.52f, 0.095f, "задний удар",   "fist2");
        button(l, "ПН", "K", 0.790f, 0.88f, 0.095f, "передняя нога", "kick");
        button(l, "ЗН", "L", 0.925f, 0.80f, 0.095f, "задняя нога",   "kick2");
        button(l, "Блок",    "SPACE", 0.600f, 0.86f, 0.100f, "Пробел", "shield");
        button(l, "Бросок",  "U",     0.600f, 0.58f, 0.085f, "U",     "grab");
        button(l, "Меню",    "ESC",   0.955f, 0.10f, 0.075f, "Esc",   "menu");
        return l;
    }

    /* =====================================================================
     *  Построение. Все координаты — доли экрана.
     * ===================================================================== */

    private static Layout start(String name, String note) {
        // A fresh layout has pointer false and look 1.6 from the field initializers, until a
        // factory changes them.
        Layout l = new Layout();
        l.name = name;
        l.note = note;
        return l;
    }

    /**
     * Central builder for every control kind. The label, hint and icon are copied in, and the
     * control and its key array are appended together.
     */
    private static PadView.Control add(Layout l, String kind, String label, String hint,
                                      String icon, float x, float y, float r, float w, float h,
                                      String[] keys) {
        PadView.Control c = new PadView.Control();
        // Taken before the append, so the index equals the control's position in controls. Because
        // keys is appended in the same call, keysOf(c.index) returns this control's keys.
        c.index = l.controls.size();
        c.kind  = kind;
        c.label = label;
        c.hint  = hint;
        // A null icon is stored as "", so the icon field is never null.
        c.icon  = icon == null ? "" : icon;
        // Sticks, pads and buttons pass w and h as 0 and use r. A look region passes r as 0 and
        // uses w and h.
        c.x = x; c.y = y; c.r = r; c.w = w; c.h = h;
        l.controls.add(c);
        l.keys.add(keys);
        return c;
    }

    private static void stick(Layout l, String label, float x, float y, float r, String icon, String[] keys) {
        // A stick's hint is derived from its keys rather than passed in.
        add(l, "stick", label, hint(keys), icon, x, y, r, 0, 0, keys);
    }

    private static void pad(Layout l, String label, float x, float y, float r, String[] keys) {
        // A pad always uses the "pad" icon. Its hint is derived from its keys, like a stick's.
        add(l, "dpad", label, hint(keys), "pad", x, y, r, 0, 0, keys);
    }

    private static void button(Layout l, String label, String key, float x, float y, float r, String hint, String icon) {
        // A button's single key is wrapped in a one-element array. Its hint is the given caption,
        // not the key name.
        add(l, "button", label, hint, icon, x, y, r, 0, 0, new String[]{key});
    }

    private static void look(Layout l, float x, float y, float w, float h) {
        // A look region has no keys, so keysOf returns an empty array for its index.
        add(l, "look", "", "", "", x, y, 0, w, h, new String[0]);
    }

    private static String hint(String[] keys) {
        StringBuilder b = new StringBuilder();
        for (String k : keys) {
            // Null or empty keys are skipped, and a space goes only between kept keys. For
            // example, {"", "", "LEFT", "RIGHT"} gives "LEFT RIGHT", with no leading spaces.
            if (k == null || k.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(k);
        }
        return b.toString();
    }

    /**
     * The private constructor blocks instantiation, since everything here is static.
     */
    private ExPads() {}

    /** Готовая раскладка: что рисовать и какой клавишей как жать. */
    static final class Layout {
        String name;
        String note;
        boolean pointer;                 // управление целиком на экранном указателе
        /**
         * Kept at 1.6 unless a factory overrides it: shooter sets 2.2, and minecraft and roblox
         * set 2.0.
         */
        float look = 1.6f;               // с какой скоростью крутится взгляд
        /**
         * controls and keys are parallel lists, filled only through add so that their sizes stay
         * equal.
         */
        final List<PadView.Control> controls = new ArrayList<>();
        final List<String[]> keys = new ArrayList<>();

        String[] keysOf(int ctrl) {
            // A negative index or one at or beyond size gives a new empty array instead of
            // throwing.
            return ctrl >= 0 && ctrl < keys.size() ? keys.get(ctrl) : new String[0];
        }
    }
}
