/*
 * Builds, in code, a full-screen vertical control panel with a header, a horizontally scrolling
 * row of layout buttons, an optional steering-wheel section and a vertically scrolling grid of
 * keys that can be held. Every user action goes to the Listener given at construction, and the
 * panel changes no game state itself. After construction the owner fills and updates it through
 * setProfiles, hideProfiles, setTitle and setWheel. The tilted flag is the only state shared
 * between setWheel and the tilt button's click handler.
 */
package ru.brasanex.launcher;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Полноэкранный пульт: выбор раскладки, руль и прокручиваемая сетка клавиш.
 */
final class PadPanel extends LinearLayout {

    /**
     * Callbacks the owner implements. onTilt receives the requested new state, and the panel shows
     * that state only once the owner calls setWheel.
     */
    interface Listener {
        /** {@code pressed} — палец на кнопке; отпущено = {@code false}. */
        void onKey(String key, boolean pressed);
        void onProfile(String name);
        void onTilt(boolean on);
        void onClose();
    }

    /**
     * Each pair is a key code sent to onKey, then the label shown on the button. The order sets
     * the grid order: the 34 entries fill five rows of six and a last row of four.
     */
    private static final String[][] KEYS = {
            {"ENTER", "Enter"}, {"E", "E"}, {"F", "F"},
            {"MOUSE_L", "ЛКМ"}, {"MOUSE_R", "ПКМ"}, {"MOUSE_M", "СКМ"},
            {"SPACE", "Пробел"}, {"ESC", "Esc"}, {"TAB", "Tab"},

            {"R", "R"}, {"Q", "Q"}, {"G", "G"}, {"V", "V"},
            {"C", "C"}, {"X", "X"}, {"Z", "Z"}, {"LSHIFT", "Shift"}, {"LCTRL", "Ctrl"}, {"LALT", "Alt"},

            {"1", "1"}, {"2", "2"}, {"3", "3"}, {"4", "4"}, {"5", "5"},
            {"UP", "↑"}, {"DOWN", "↓"}, {"LEFT", "←"}, {"RIGHT", "→"},
            {"F1", "F1"}, {"F5", "F5"}, {"F11", "F11"}, {"GRAVE", "`"},
            {"WHEEL_UP", "колесо ↑"}, {"WHEEL_DOWN", "колесо ↓"},
    };

    private final Context context;
    private final Listener listener;

    private final TextView title;
    private final TextView layoutsTitle;
    private final LinearLayout profiles;
    private final HorizontalScrollView profileScroll;
    private final LinearLayout wheelRow;
    private final TextView tilt;
    private final TextView wheelHint;
    /**
     * Holds the tilt state last passed to setWheel and starts as false, so the tilt button toggles
     * correctly only once setWheel has reported the real state.
     */
    private boolean tilted;

    PadPanel(Context context, Listener listener) {
        super(context);
        this.context = context;
        this.listener = listener;

        setOrientation(VERTICAL);
        setBackgroundColor(Ui.alpha(Ui.BACK, 242));
        setPadding(Ui.dp(context, 16), Ui.dp(context, 12), Ui.dp(context, 16), Ui.dp(context, 12));
        Ui.fit(this, true, true, true);

        // Шапка.
        LinearLayout head = Ui.row(context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        title = Ui.title(context, "Настройка на ходу", 17, Ui.TEXT);
        head.addView(title, new LayoutParams(0, -2, 1f));
        TextView close = Ui.button(context, "Играть", true);
        close.setPadding(Ui.dp(context, 24), Ui.dp(context, 8), Ui.dp(context, 24), Ui.dp(context, 8));
        Ui.setIcon(close, "cancel", 16, Ui.ACCENT_INK);
        close.setOnClickListener(v -> listener.onClose());
        head.addView(close);
        addView(head);

        // Раскладки. Прокручиваются: профилей может быть много.
        layoutsTitle = Ui.text(context, "Раскладка — меняется прямо в игре", 13, Ui.MUTED);
        layoutsTitle.setPadding(0, Ui.dp(context, 12), 0, Ui.dp(context, 8));
        addView(layoutsTitle);
        profiles = Ui.row(context);
        profileScroll = new HorizontalScrollView(context);
        profileScroll.setHorizontalScrollBarEnabled(false);
        profileScroll.addView(profiles);
        addView(profileScroll);

        // Руль.
        wheelRow = Ui.column(context);
        // The wheel section stays hidden until setWheel is called with visible set to true.
        wheelRow.setVisibility(GONE);
        TextView wheelTitle = Ui.text(context, "Руль", 13, Ui.MUTED);
        wheelTitle.setPadding(0, Ui.dp(context, 16), 0, Ui.dp(context, 8));
        wheelRow.addView(wheelTitle);
        tilt = Ui.button(context, "Крутить телефоном  —  выключено", false);
        Ui.setIcon(tilt, "spin", 20, Ui.ACCENT);
        // Sends the opposite of the stored state instead of flipping it here, so the label, the
        // style and tilted change only when the owner calls setWheel.
        tilt.setOnClickListener(v -> listener.onTilt(!tilted));
        wheelRow.addView(tilt, new LayoutParams(-1, Ui.dp(context, 48)));
        wheelHint = Ui.paragraph(context,
                "Держите телефон как руль и поворачивайте его — машина поедет туда же."
                        + " Ноль берётся в момент включения, поэтому играть можно в любой позе.",
                12, Ui.DIM_FIXED);
        wheelHint.setPadding(0, Ui.dp(context, 8), 0, 0);
        wheelRow.addView(wheelHint);
        addView(wheelRow);

        TextView keysTitle = Ui.paragraph(context,
                "Клавиши — для того, чего нет на паде. Держать можно: нажатие идёт,"
                        + " пока палец на кнопке.", 13, Ui.MUTED);
        keysTitle.setPadding(0, Ui.dp(context, 16), 0, Ui.dp(context, 8));
        addView(keysTitle);

        // Сетка клавиш по шесть в ряд.
        ScrollView keyScroll = new ScrollView(context);
        LinearLayout keyGrid = Ui.column(context);
        LinearLayout line = null;
        int column = 0;
        // A new row starts at the first key and after every sixth, and column is reset for it.
        for (String[] key : KEYS) {
            if (line == null || column == 6) {
                line = Ui.row(context);
                keyGrid.addView(line);
                column = 0;
            }
            // Each cell has width 0 and weight 1, so the cells in a row share its width equally,
            // and the four cells of the last row come out wider than those in full rows.
            line.addView(keyButton(key[0], key[1]), cell());
            column++;
        }
        keyScroll.addView(keyGrid);
        // Height 0 with weight 1 gives the key scroll all the height left below the fixed sections
        // above it.
        addView(keyScroll, new LayoutParams(-1, 0, 1f));
    }

    /**
     * Returns a new params object on each call because every child needs its own. The right margin
     * is also applied to the last cell in a row.
     */
    private LayoutParams cell() {
        LayoutParams params = new LayoutParams(0, -2, 1f);
        params.rightMargin = Ui.dp(context, 8);
        params.bottomMargin = Ui.dp(context, 8);
        return params;
    }

    private TextView keyButton(String key, String label) {
        TextView button = Ui.button(context, label, false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        button.setPadding(Ui.dp(context, 4), Ui.dp(context, 12), Ui.dp(context, 4), Ui.dp(context, 12));
        // Uses a touch listener rather than a click, so both press and release are reported.
        // Returning true on ACTION_DOWN claims the gesture so that the later UP or CANCEL reaches
        // this view. CANCEL also releases the key, for example when the parent scroll view takes
        // over the gesture.
        button.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    listener.onKey(key, true);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    listener.onKey(key, false);
                    return true;
                default:
                    return false;
            }
        });
        return button;
    }

    /**
     * Rebuilds the row from scratch on each call, and a null list shows only a placeholder text.
     * Entries that are not objects or that have a missing or empty name are skipped. The entry
     * whose name equals current is built with Ui.button's flag set to true. For example,
     * {"name":"Race","mine":true} is labelled "Race  ·  своя", but onProfile still receives
     * "Race".
     */
    void setProfiles(JSONArray list, String current) {
        profiles.removeAllViews();
        if (list == null) {
            profiles.addView(Ui.text(context, "Список раскладок ещё не пришёл", 13, Ui.DIM));
            return;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject profile = list.optJSONObject(i);
            if (profile == null) continue;
            String name = profile.optString("name", "");
            if (name.isEmpty()) continue;
            TextView button = Ui.button(context,
                    name + (profile.optBoolean("mine", false) ? "  ·  своя" : ""),
                    name.equals(current));
            button.setPadding(Ui.dp(context, 16), Ui.dp(context, 8), Ui.dp(context, 16), Ui.dp(context, 8));
            button.setOnClickListener(v -> listener.onProfile(name));
            LayoutParams params = new LayoutParams(-2, Ui.dp(context, 48));
            params.rightMargin = Ui.dp(context, 8);
            profiles.addView(button, params);
        }
    }

    /**
     * Nothing in this class makes these views visible again, and setProfiles still fills the
     * hidden row.
     */
    void hideProfiles() {
        layoutsTitle.setVisibility(GONE);
        profileScroll.setVisibility(GONE);
    }

    void setTitle(String appName) {
        title.setText(appName);
    }

    /**
     * For example, setWheel(true, true, false) shows the "выключено" label, and a tap then sends
     * onTilt(true).
     */
    void setWheel(boolean visible, boolean available, boolean turned) {
        wheelRow.setVisibility(visible ? VISIBLE : GONE);
        tilted = turned;
        // tilted is stored before the early returns, so the click handler matches the latest call
        // even while the section is hidden or tilt is unavailable.
        if (!visible) return;
        if (!available) {
            tilt.setText("Этот телефон наклон не измеряет");
            Ui.setIcon(tilt, "spin", 20, Ui.DIM);
            tilt.setEnabled(false);
            wheelHint.setText("Нужен датчик силы тяжести — на этом телефоне его нет."
                    + " Руль остаётся под палец.");
            return;
        }
        // Re-enables the button, because an earlier call with available set to false may have
        // disabled it and dimmed its icon.
        tilt.setEnabled(true);
        tilt.setText(turned ? "Крутить телефоном  —  включено" : "Крутить телефоном  —  выключено");
        Ui.asFilled(tilt, turned);
        Ui.setIcon(tilt, "spin", 20, turned ? Ui.ACCENT_INK : Ui.ACCENT);
        wheelHint.setText(turned
                ? "Руль слушает наклон. Палец по нарисованному рулю всё равно работает —"
                        + " можно и так, и так."
                : "Держите телефон как руль и поворачивайте его — машина поедет туда же."
                        + " Ноль берётся в момент включения, поэтому играть можно в любой позе.");
    }
}
