/*
 * A vertical panel that shows how far the eXen system has been prepared, lists its downloadable
 * parts, and offers build and check actions. The constructor builds every view once and ends with
 * refresh(), which rereads stage and readiness from Ex, ExNative and ExParts and rewrites the
 * status texts, the parts list and the button states. setup() and proof() set the shared busy
 * flag, do their work on a background thread, then post back to the main thread to clear busy, log
 * the outcome and refresh again. say() may be called from any thread, because it applies its
 * change through the main-looper handler.
 */
package ru.brasanex.launcher;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

// Экран eXen: здесь видно готовность базовой системы и дополнительных частей.
final class ExScreen extends LinearLayout {

    private final Activity activity;
    /**
     * Bound to the main looper, so background threads use it to post every view change.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final TextView state, gpu, log;
    private final LinearLayout parts;
    private final TextView install, check;
    /**
     * Set by setup() and proof() and cleared only in their posted completions; while it is true
     * both buttons are disabled and a repeated click returns early.
     */
    private volatile boolean busy;

    ExScreen(Activity activity) {
        super(activity);
        this.activity = activity;

        setOrientation(VERTICAL);
        setBackground(Ui.panel(activity));
        Ui.lift(this, 12);
        int pad = Ui.dp(activity, 16);
        setPadding(pad, pad, pad, pad);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fitted to the content.
        LayoutParams wide = new LayoutParams(-1, -2);
        wide.bottomMargin = Ui.dp(activity, 12);
        setLayoutParams(wide);

        LinearLayout hero = Ui.column(activity);
        hero.setGravity(Gravity.CENTER_VERTICAL);
        hero.setBackgroundResource(R.drawable.brand_exen);
        Ui.roundCorners(hero, 12);
        hero.setMinimumHeight(Ui.dp(activity, 108));
        hero.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 12), Ui.dp(activity, 16), Ui.dp(activity, 12));
        hero.addView(Ui.title(activity, "eXen", 26, Ui.TEXT));
        final TextView herotag = Ui.text(activity, "ПК → телефон", 13, Ui.MUTED);
        herotag.setPadding(0, Ui.dp(activity, 4), 0, 0);
        hero.addView(herotag);
        LayoutParams heroLp = new LayoutParams(-1, -2);
        heroLp.bottomMargin = Ui.dp(activity, 12);
        addView(hero, heroLp);

        // Коротко; подробности — раскрывающимся блоком.
        TextView pitch = Ui.paragraph(activity,
                "Скачайте Windows-игру в магазине и нажмите «Эмулировать» в библиотеке. "
                        + "Телефон подготовит систему и создаст значок игры. Компьютер для запуска не нужен.",
                13, Ui.DIM_FIXED);
        pitch.setPadding(0, Ui.dp(activity, 8), 0, Ui.dp(activity, 8));
        addView(pitch);

        final TextView details = Ui.paragraph(activity,
                "За совместимость отвечают Wine, Box64, Mesa Turnip и DXVK. BrasanexX добавляет экран, "
                        + "управление, установку и сборку APK. Скорость и совместимость зависят от игры и устройства.",
                13, Ui.DIM_FIXED);
        details.setPadding(0, Ui.dp(activity, 8), 0, Ui.dp(activity, 12));
        details.setVisibility(GONE);
        final TextView toggle = Ui.text(activity, "Как это работает  ↓", 13, Ui.ACCENT);
        // Достаточная высота области нажатия.
        toggle.setMinHeight(Ui.dp(activity, 48));
        toggle.setGravity(Gravity.CENTER_VERTICAL);
        toggle.setClickable(true);
        toggle.setFocusable(true);
        toggle.setOnClickListener(view -> {
            // The new state is derived from the current visibility, so the text and the details
            // block cannot drift out of step.
            boolean open = details.getVisibility() != VISIBLE;
            details.setVisibility(open ? VISIBLE : GONE);
            toggle.setText(open ? "Скрыть подробности  ↑" : "Как это работает  ↓");
        });
        addView(toggle);
        addView(details);

        state = Ui.text(activity, "", 15, Ui.TEXT);
        addView(state);

        gpu = Ui.text(activity, "", 12, Ui.DIM_FIXED);
        gpu.setPadding(0, Ui.dp(activity, 2), 0, Ui.dp(activity, 12));
        addView(gpu);

        parts = Ui.column(activity);
        parts.setBackground(Ui.rounded(activity, Ui.CARD_PRESSED, 8));
        parts.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 8), Ui.dp(activity, 12), Ui.dp(activity, 8));
        // wide() gives each view its own params object with an 8 dp bottom margin; the 12 dp
        // "wide" above is used only for the panel itself.
        addView(parts, wide());

        // The personal mirror: builds ask it for the parts first; an empty field means the parts'
        // own addresses. Saved as it is typed.
        EditText mirror = new EditText(activity);
        mirror.setHint("Своё зеркало частей (адрес), можно оставить пустым");
        mirror.setSingleLine(true);
        mirror.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        mirror.setTextSize(13);
        mirror.setTextColor(Ui.TEXT);
        mirror.setHintTextColor(Ui.DIM);
        mirror.setText(ExParts.mirror(activity));
        mirror.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Runs on every keystroke and stores the whole current text, so the saved value always
            // matches the field, including when it is cleared.
            @Override public void afterTextChanged(Editable s) { ExParts.setMirror(activity, s.toString()); }
        });
        addView(mirror, wide());

        install = Ui.button(activity, "Собрать систему", true);
        install.setOnClickListener(view -> setup());
        addView(install, wide());

        check = Ui.button(activity, "Проверить систему", false);
        check.setOnClickListener(view -> proof());
        addView(check, wide());

        log = Ui.text(activity, "", 12, Ui.DIM);
        log.setTypeface(Typeface.MONOSPACE);
        log.setLineSpacing(Ui.dp(activity, 2), 1f);
        log.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 8), Ui.dp(activity, 12), Ui.dp(activity, 8));
        log.setBackground(Ui.rounded(activity, Ui.CARD_PRESSED, 8));
        log.setVisibility(GONE);
        LayoutParams logLp = new LayoutParams(-1, -2);
        logLp.topMargin = Ui.dp(activity, 8);
        addView(log, logLp);

        // Filling the status views here means the panel shows real state from its first frame.
        refresh();
    }

    private LayoutParams wide() {
        LayoutParams lp = new LayoutParams(-1, -2);
        lp.bottomMargin = Ui.dp(activity, 8);
        return lp;
    }

    /**
     * Full readiness from ExNative takes priority over the stage; for example, at STAGE_DXVK
     * without native readiness the state reads as a warning that the base is ready, while a stage
     * above STAGE_NONE but below STAGE_DXVK shows that stage's name.
     */
    void refresh() {
        int stage = Ex.stage(activity);
        boolean fullInstalled = ExNative.ready(activity);

        if (fullInstalled) {
            state.setText("eXen готова к запуску игр");
            state.setTextColor(Ui.SUCCESS);
        } else if (stage >= Ex.STAGE_DXVK) {
            state.setText("Базовая среда готова. Ускоренный слой установится при первом запуске.");
            state.setTextColor(Ui.WARNING);
        } else if (stage > Ex.STAGE_NONE) {
            state.setText("Собрана не до конца: " + Ex.stageName(stage));
            state.setTextColor(Ui.WARNING);
        } else {
            state.setText("Не собрана. Соберётся сама при первой эмуляции или по кнопке.");
            state.setTextColor(Ui.MUTED);
        }

        if (stage >= Ex.STAGE_GPU) {
            gpu.setText(Ex.gpuReady(activity)
                    ? "Видеокарта: " + Ex.gpuName(activity) + " (Turnip)"
                    : "Видеокарта не ответила: рисуем программно, только 2D");
        } else {
            gpu.setText("Около 250 МБ из интернета один раз; пакеты Ubuntu телефон докачает сам.");
        }

        // Clearing first keeps repeated refresh() calls from stacking duplicate rows.
        parts.removeAllViews();
        for (ExParts.Part part : ExParts.all()) {
            boolean have = ExParts.have(activity, part)
                    // HANGOVER считается установленным, когда нативная система готова.
                    || (part == ExParts.HANGOVER && fullInstalled);
            LinearLayout row = Ui.row(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, Ui.dp(activity, 3), 0, Ui.dp(activity, 3));
            TextView dot = Ui.text(activity, have ? "✓" : "·", 13, have ? Ui.SUCCESS : Ui.DIM);
            dot.setWidth(Ui.dp(activity, 20));
            row.addView(dot);
            row.addView(Ui.text(activity, part.what, 13, have ? Ui.TEXT : Ui.MUTED),
                    new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(Ui.text(activity, have ? "есть" : "скачается", 12, Ui.DIM));
            parts.addView(row);
        }

        install.setText(fullInstalled ? "Пересобрать систему"
                : (stage >= Ex.STAGE_DXVK ? "Подготовить eXen" : "Собрать систему"));
        install.setEnabled(!busy);
        // With stage at STAGE_NONE there is nothing installed to query, so the check stays off.
        check.setEnabled(!busy && stage > Ex.STAGE_NONE);
        // Только одно действие главное в каждый момент; после готовности главная — проверка.
        Ui.asFilled(install, !fullInstalled);
        Ui.asFilled(check, fullInstalled);
    }

    /**
     * refresh() runs right after busy is set so both buttons are disabled before the thread
     * starts. The foreground service is held before the long build and released in the posted
     * completion whatever the result; a null error from installNativeLogged counts as success.
     * Progress lines reach the log through say(), which is safe from the worker thread.
     */
    private void setup() {
        if (busy) return;
        busy = true;
        refresh();
        // Долгая сборка идёт под foreground-службой.
        say("Начинаем. Сборка идёт минут десять-пятнадцать: телефон качает открытые части сам.");
        ExService.hold(activity, "Собираем систему eX");
        new Thread(() -> {
            String error = ExBuild.installNativeLogged(activity, this::say);
            ui.post(() -> {
                busy = false;
                ExService.release(activity);
                say(error == null ? "Система собрана и проверена." : "Не получилось: " + error);
                refresh();
            });
        }, "ex-install").start();
    }

    /**
     * Runs the commands one after another off the main thread, then prints all answers together. A
     * query for a stage not yet reached is skipped and left null, which is shown as "not built" or
     * "not configured" rather than as a missing answer.
     */
    private void proof() {
        if (busy) return;
        busy = true;
        refresh();
        say("Проверяем…");
        new Thread(() -> {
            String arch = Ex.run(activity, new String[]{"/bin/uname", "-m"}, false, null);
            String box64 = Ex.run(activity, new String[]{"/usr/local/bin/box64", "--version"}, false, null);
            String wine = Ex.stage(activity) >= Ex.STAGE_WINDOWS
                    ? Ex.run(activity,
                            new String[]{ExNative.ready(activity) ? "/usr/bin/wine" : "/opt/wine/bin/wine", "--version"},
                            false, null)
                    : null;
            String gpuAnswer = Ex.stage(activity) >= Ex.STAGE_GPU ? ExBuild.gpuProof(activity) : null;
            ui.post(() -> {
                busy = false;
                say("Телефон нативно: " + trim(arch));
                say("Переводчик кода: " + trim(box64));
                say("Слой Windows: " + (wine == null ? "ещё не собран" : trim(wine)));
                say("Видеокарта: " + (gpuAnswer == null ? "ещё не настроена" : trim(gpuAnswer)));
                refresh();
            });
        }, "ex-verify").start();
    }

    private static String trim(String s) {
        // A null from Ex.run becomes the "no answer" text so every log line has a readable value.
        return s == null ? "нет ответа" : s.trim();
    }

    // Добавляет строку в журнал на экране, оставляя последние 8 строк.
    private void say(String s) {
        // Blank messages are dropped so they never add empty lines or reveal the log.
        if (s == null || s.trim().isEmpty()) return;
        ui.post(() -> {
            log.setVisibility(VISIBLE);
            String text = log.getText().toString();
            // Example: with 8 lines already shown, adding one gives 9 lines; the loop starts at
            // max(0, 9 − 8) = 1 and keeps the last 8 with no trailing newline. A message with
            // embedded newlines counts as several lines.
            String[] lines = (text + (text.isEmpty() ? "" : "\n") + s.trim()).split("\n");
            StringBuilder kept = new StringBuilder();
            for (int i = Math.max(0, lines.length - 8); i < lines.length; i++) {
                kept.append(lines[i]).append(i == lines.length - 1 ? "" : "\n");
            }
            log.setText(kept.toString());
        });
    }
}
