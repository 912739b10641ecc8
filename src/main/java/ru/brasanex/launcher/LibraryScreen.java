/*
 * Builds a scrolling "Library" screen from a Library: a header, a fixed banner, then either an
 * empty-state panel or one card per entry. Each card's status text, chip colour and action buttons
 * are worked out from the library's installed, ready and download-failed checks, the entry's kind
 * flags and, for Windows entries, a stored ExGame record plus package-manager lookups. Every
 * button forwards its entry to a Host callback; the screen itself changes no data. Views are built
 * only in refresh, so the caller must call refresh again to show any change in the library.
 */
package ru.brasanex.launcher;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * «Библиотека»: список скачанных игр с их состоянием и кнопками действий.
 */
final class LibraryScreen extends ScrollView {

    /**
     * Actions the screen delegates; each method is called only from a click listener, with the
     * entry of the card that was tapped.
     */
    interface Host {
        void play(Library.Entry entry);
        void playEx(Library.Entry entry);
        void emulate(Library.Entry entry);
        void installEx(Library.Entry entry);
        void install(Library.Entry entry);
        void forget(Library.Entry entry);
        void openPage(Library.Entry entry);
    }

    private final Activity activity;
    private final Library library;
    private final Host host;
    /**
     * Single content column inside the scroll view; refresh empties it and fills it again from
     * scratch.
     */
    private final LinearLayout box;
    /**
     * Cover side length in dp, converted to pixels through Ui.dp where it is used.
     */
    private static final int COVER = 64;

    /**
     * The fields must be assigned before the final refresh call, because refresh reads activity,
     * library and host.
     */
    LibraryScreen(Activity activity, Library library, Host host) {
        super(activity);
        this.activity = activity;
        this.library = library;
        this.host = host;
        setBackgroundColor(Ui.BACK);
        Ui.fit(this, true, false, true);
        box = Ui.column(activity);
        // The bottom padding is twice the others (32 dp against 16 dp).
        box.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 16),
                Ui.dp(activity, 16), Ui.dp(activity, 32));
        setClipToPadding(false);
        addView(box);
        refresh();
    }

    /**
     * Clears the column, then adds header, banner and content in that order; library.all() is read
     * once for the empty check and again for the loop.
     */
    void refresh() {
        box.removeAllViews();
        LinearLayout header = Ui.row(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(Ui.title(activity, "Библиотека", 21, Ui.TEXT),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(Ui.brandMark(activity));
        box.addView(header);
        box.addView(feature());
        // With no entries the placeholder is shown and the method returns before the card loop.
        if (library.all().isEmpty()) {
            box.addView(empty());
            return;
        }
        for (Library.Entry entry : library.all()) {
            box.addView(card(entry));
        }
    }

    /**
     * The panel has no padding, so the image sits flush against its top edge; the text padding
     * goes on the inner body column instead.
     */
    private LinearLayout feature() {
        LinearLayout panel = Ui.column(activity);
        panel.setBackground(Ui.panel(activity));
        Ui.roundCorners(panel, 12);
        ImageView image = new ImageView(activity);
        image.setImageResource(R.drawable.brand_bridge);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        panel.addView(image, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 120)));
        LinearLayout body = Ui.column(activity);
        body.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 12),
                Ui.dp(activity, 16), Ui.dp(activity, 16));
        LinearLayout row = Ui.row(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(Ui.icon(activity, "phone", 24, Ui.ACCENT));
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
                Ui.dp(activity, 28), Ui.dp(activity, 28));
        iconLp.rightMargin = Ui.dp(activity, 8);
        row.addView(icon, iconLp);
        row.addView(Ui.title(activity, "Игры без границ", 17, Ui.TEXT));
        body.addView(row);
        TextView text = Ui.paragraph(activity,
                "Игры из магазина всегда под рукой. Совместимые Windows-игры запускаются на телефоне через eX.",
                13, Ui.DIM_FIXED);
        text.setPadding(0, Ui.dp(activity, 8), 0, 0);
        body.addView(text);
        panel.addView(body);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the margins separate the banner from the
        // header above and the list below.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(activity, 12);
        lp.bottomMargin = Ui.dp(activity, 16);
        panel.setLayoutParams(lp);
        return panel;
    }

    private LinearLayout empty() {
        LinearLayout panel = panel();
        ImageView image = new ImageView(activity);
        image.setImageResource(R.drawable.brand_empty);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 150));
        imageLp.bottomMargin = Ui.dp(activity, 12);
        panel.addView(image, imageLp);
        panel.addView(Ui.title(activity, "Пока пусто", 17, Ui.TEXT));
        TextView hint = Ui.paragraph(activity,
                "Откройте «Магазин», найдите игру и скачайте её. Загрузка появится здесь; после завершения можно установить или запустить игру.",
                15, Ui.DIM_FIXED);
        hint.setPadding(0, Ui.dp(activity, 8), 0, 0);
        panel.addView(hint);
        return panel;
    }

    /**
     * The button branches are checked in order and only the first match adds buttons. For example,
     * a ready web entry that is also installed takes the first branch. An entry that is not ready,
     * not failed and not of kind "unknown" gets no buttons at all.
     */
    private LinearLayout card(Library.Entry entry) {
        LinearLayout card = panel();
        boolean installed = library.installed(entry);
        boolean ready = library.ready(entry);
        card.addView(head(entry, installed, ready));
        String details = meta(entry);
        if (details != null) {
            TextView text = Ui.text(activity, details, 12, Ui.DIM);
            text.setPadding(0, Ui.dp(activity, 12), 0, 0);
            card.addView(text);
        }
        // Крупные кнопки действий зависят от состояния записи.
        LinearLayout buttons = Ui.column(activity);
        buttons.setPadding(0, Ui.dp(activity, 16), 0, 0);
        if (entry.isWeb() && ready) {
            buttons.addView(big("Играть", true, view -> host.play(entry)));
        } else if (installed) {
            buttons.addView(big("Играть", true, view -> host.play(entry)));
        } else if (entry.isPc() && ready) {
            // Windows-игра запускается через eX; кнопки зависят от того, что уже собрано.
            ExGame ex = entry.exId == null ? null : ExGame.load(activity, entry.exId);
            // An APK counts as ready only when the stored state is "apk" and the file still exists
            // on disk.
            boolean apkReady = ex != null && "apk".equals(ex.state) && ex.apk != null && ex.apk.exists();
            boolean stubInstalled = ex != null && ex.stubPackage != null && installedPackage(ex.stubPackage);
            // Precedence: without a recipe the only action is Emulate, even if a stub package is
            // installed; an installed stub then beats a ready APK.
            if (ex == null || ex.recipe == null) {
                buttons.addView(big("Эмулировать  ·  eX", true, view -> host.emulate(entry)));
            } else if (stubInstalled) {
                buttons.addView(big("Играть  ·  eX", true, view -> host.playEx(entry)));
            } else if (apkReady) {
                buttons.addView(big("Установить APK игры", true, view -> host.installEx(entry)));
                buttons.addView(big("Играть без установки", false, view -> host.playEx(entry)));
            } else {
                buttons.addView(big("Играть  ·  eX", true, view -> host.playEx(entry)));
                buttons.addView(big("Собрать APK заново", false, view -> host.emulate(entry)));
            }
        } else if (library.downloadFailed(entry) || "unknown".equals(entry.kind)) {
            buttons.addView(big("Скачать заново", false, view -> host.openPage(entry)));
        } else if (ready) {
            buttons.addView(big("Установить", true, view -> host.install(entry)));
        }
        // Skips the padded container when no branch added a button, so the card gains no empty
        // gap.
        if (buttons.getChildCount() > 0) card.addView(buttons);
        card.addView(secondaryRow(entry));
        return card;
    }

    /** Обложка + название + состояние. У установленной игры значок берётся из системы. */
    private LinearLayout head(Library.Entry entry, boolean installed, boolean ready) {
        LinearLayout row = Ui.row(activity);
        ImageView cover = new ImageView(activity);
        cover.setImageDrawable(cover(entry, installed));
        cover.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
        Ui.roundCorners(cover, 12);
        LinearLayout.LayoutParams coverLp = new LinearLayout.LayoutParams(
                Ui.dp(activity, COVER), Ui.dp(activity, COVER));
        coverLp.rightMargin = Ui.dp(activity, 12);
        row.addView(cover, coverLp);

        LinearLayout info = Ui.column(activity);
        info.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView name = Ui.title(activity, entry.title, 17, Ui.TEXT);
        name.setLineSpacing(Ui.dp(activity, 2), 1.0f);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(name);
        LinearLayout stateRow = Ui.row(activity);
        stateRow.setPadding(0, Ui.dp(activity, 8), 0, 0);
        stateRow.addView(Ui.chip(activity, state(entry, installed, ready),
                stateColor(entry, installed, ready)), new LinearLayout.LayoutParams(-2, -2));
        info.addView(stateRow);
        row.addView(info);
        return row;
    }

    /**
     * Uses the system icon only when the game is installed and has a non-empty package name; if
     * the lookup throws, it falls back to a cover drawn from the title.
     */
    private Drawable cover(Library.Entry entry, boolean installed) {
        if (installed && entry.packageName != null && !entry.packageName.isEmpty()) {
            try { return activity.getPackageManager().getApplicationIcon(entry.packageName); }
            catch (Exception ignored) { /* значок недоступен — рисуем обложку */ }
        }
        return Ui.cover(activity, entry.title);
    }

    /**
     * The checks run in order, so a failed download overrides every other state. For example, a PC
     * entry that is not ready shows "downloading", and a ready one shows whether a folder is set.
     */
    private String state(Library.Entry entry, boolean installed, boolean ready) {
        if (library.downloadFailed(entry))
            return "Ошибка загрузки";
        if (entry.isWeb())
            return ready ? "Запускается прямо здесь" : "Готовим…";
        if (entry.isPc() && !ready)
            return "Скачивается…";
        if (entry.isPc())
            return entry.folder != null ? "Windows — подключена к eX" : "Windows — пойдёт через eX";
        if (installed)
            return "Установлена";
        if ("unknown".equals(entry.kind))
            return "Файл не удалось разобрать";
        if (ready)
            return "Скачана — осталось установить";
        return "Скачивается…";
    }

    /**
     * The colour rules do not mirror state() one-to-one: any PC entry gets WARNING unless it
     * failed or is "unknown". Since && binds tighter than ||, the SUCCESS test reads as installed,
     * or web and ready.
     */
    private int stateColor(Library.Entry entry, boolean installed, boolean ready) {
        if (library.downloadFailed(entry) || "unknown".equals(entry.kind)) return Ui.DANGER;
        if (entry.isPc()) return Ui.WARNING;
        if (installed || entry.isWeb() && ready) return Ui.SUCCESS;
        return ready ? Ui.ACCENT : Ui.INFO;
    }

    /**
     * Returns null when playedMinutes is zero or negative, and card then adds no details line.
     */
    private String meta(Library.Entry entry) {
        StringBuilder out = new StringBuilder();
        if (entry.playedMinutes > 0) {
            out.append("сыграно ").append(Ui.playtime(entry.playedMinutes));
        }
        return out.length() == 0 ? null : out.toString();
    }

    /**
     * Puts the separator only between parts, never before the first one.
     */
    private static void append(StringBuilder out, String part) {
        if (out.length() > 0) out.append("   ·   ");
        out.append(part);
    }

    /**
     * getPackageInfo throws when the package is absent; any exception is treated as not installed.
     */
    private boolean installedPackage(String packageName) {
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /** Нижняя строка карточки: страница игры и «убрать». */
    private LinearLayout secondaryRow(Library.Entry entry) {
        LinearLayout row = Ui.row(activity);
        row.setPadding(0, Ui.dp(activity, 12), 0, 0);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(small("страница игры", Ui.ACCENT, view -> host.openPage(entry)));
        View spacer = new View(activity);
        // The zero-width spacer with weight 1 takes up the free space, pushing "remove" to the
        // right edge.
        row.addView(spacer, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(small("убрать", Ui.DIM, view -> host.forget(entry)));
        return row;
    }

    private TextView small(String text, int color, View.OnClickListener click) {
        TextView view = Ui.text(activity, text, 13, color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        // A 48 dp minimum height keeps these small text links large enough to tap.
        view.setMinHeight(Ui.dp(activity, 48));
        view.setPadding(Ui.dp(activity, 8), 0, Ui.dp(activity, 8), 0);
        view.setForeground(Ui.tap(activity, 8));
        view.setClickable(true);
        view.setOnClickListener(click);
        return view;
    }

    /**
     * Full-width button 52 dp tall with an 8 dp gap below; primary selects the emphasised style in
     * Ui.button.
     */
    private TextView big(String text, boolean primary, View.OnClickListener click) {
        TextView button = Ui.button(activity, text, primary);
        button.setPadding(0, Ui.dp(activity, 12), 0, Ui.dp(activity, 12));
        button.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 52));
        lp.bottomMargin = Ui.dp(activity, 8);
        button.setLayoutParams(lp);
        return button;
    }

    /**
     * Shared padded, raised container for both the empty state and each entry card.
     */
    private LinearLayout panel() {
        LinearLayout panel = Ui.column(activity);
        panel.setBackground(Ui.panel(activity));
        Ui.lift(panel, 12);
        int pad = Ui.dp(activity, 16);
        panel.setPadding(pad, pad, pad, pad);
        panel.setLayoutParams(Ui.wide(activity, 12));
        return panel;
    }
}
