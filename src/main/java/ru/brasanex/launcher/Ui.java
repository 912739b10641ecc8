/*
 * Builds the launcher's views and drawables in code, with no layout files: shared colour constants
 * feed small factories for text, layouts, buttons, panels, chips, icons and letter covers. Every
 * size is given in dp and goes through dp(), which scales by the display density and rounds, so
 * each factory needs a Context. The drawable helpers build on each other: rounded gives a
 * GradientDrawable, panel adds a stroke to it, and asFilled stacks panels into a state list. blend
 * and alpha are plain arithmetic on packed ARGB ints and are used for the button and chip looks.
 */
package ru.brasanex.launcher;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Общий облик всех экранов: тёмная тема, цвета, текст, кнопки, панели, иконки и обложки.
 */
final class Ui {

    static final int BACK = 0xFF0E0E14;
    static final int TEXT = 0xFFF2F2F7;
    static final int MUTED = 0xFFB4B4C2;
    static final int DIM = 0xFF8A8A9A;
    /** Quiet text that stays the same on light and dark fills (chips, cover letters). */
    static final int DIM_FIXED = 0xFF9A9AA8;
    static final int ACCENT = 0xFFF28C28;
    /** Text and icons on a filled ACCENT button. */
    static final int ACCENT_INK = 0xFF1A1206;
    static final int ACCENT_SUBTLE = 0xFF2A1E12;
    static final int SUCCESS = 0xFF3DD68C;
    static final int WARNING = 0xFFF5C542;
    static final int DANGER = 0xFFFF5C5C;
    static final int INFO = 0xFF5CA8FF;
    static final int LINE = 0xFF2C2C38;
    private static final int CARD = 0xFF1A1A24;
    static final int CARD_PRESSED = 0xFF24242F;

    private Ui() {}

    /**
     * Rounds density-scaled pixels to the nearest int, so at density 2.75 a value of 1 becomes 3
     * and 16 becomes 44. A value of 1 rounds to 0 below density 0.5, so callers that need
     * something visible wrap the result in Math.max(1, ...).
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Base of the text factories. The size is set in SP, so it follows the user's font scale. No
     * layout params are set, so the parent decides the view's size.
     */
    static TextView text(Context context, String text, int sp, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        return view;
    }

    static TextView title(Context context, String text, int sp, int color) {
        TextView view = text(context, text, sp, color);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    static TextView paragraph(Context context, String text, int sp, int color) {
        TextView view = text(context, text, sp, color);
        // Adds no extra spacing and stretches each line to 1.25 times its normal height, for
        // easier reading of multi-line text.
        view.setLineSpacing(0, 1.25f);
        return view;
    }

    static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /** A filled (primary) or outlined button, with its pressed and disabled looks. */
    static TextView button(Context context, String label, boolean primary) {
        // Starts from a bold 15 sp label, but asFilled below replaces this TEXT colour at once
        // with its own colour list.
        TextView view = title(context, label, 15, TEXT);
        view.setGravity(Gravity.CENTER);
        // A 44 dp minimum keeps the tap target tall even when the label is short.
        view.setMinHeight(dp(context, 44));
        view.setPadding(dp(context, 16), dp(context, 10), dp(context, 16), dp(context, 10));
        // Without clickable the pressed state never turns on, and the pressed entry of the
        // state-list background would never show.
        view.setClickable(true);
        view.setFocusable(true);
        asFilled(view, primary);
        return view;
    }

    /**
     * Replaces both the background and the text colours, so it can be called again to switch an
     * existing button between filled and outlined. Both state lists use the first entry that
     * matches, so the disabled entry comes first: a disabled button that is also pressed still
     * looks disabled. The empty state set comes last and matches everything else.
     */
    static void asFilled(TextView button, boolean filled) {
        Context context = button.getContext();
        int fill = filled ? ACCENT : 0x00000000;
        // The outline of an unfilled button is LINE moved 60% of the way toward ACCENT, which
        // gives a softer edge than the full accent.
        int stroke = filled ? ACCENT : blend(LINE, ACCENT, 0.6f);
        StateListDrawable states = new StateListDrawable();
        // When disabled, a filled button keeps a LINE fill and an outlined one a 0 fill, which is
        // fully transparent.
        states.addState(new int[] {-android.R.attr.state_enabled}, panel(context, 10, filled ? LINE : 0, LINE));
        states.addState(new int[] {android.R.attr.state_pressed},
                panel(context, 10, filled ? blend(ACCENT, 0xFF000000, 0.25f) : CARD_PRESSED, stroke));
        states.addState(new int[0], panel(context, 10, fill, stroke));
        button.setBackground(states);
        // The text is DIM when disabled. Otherwise it is ink on the accent fill, or accent on the
        // clear fill, so the label stays readable on either background.
        button.setTextColor(new ColorStateList(
                new int[][] {{-android.R.attr.state_enabled}, {}},
                new int[] {DIM, filled ? ACCENT_INK : ACCENT}));
    }

    /** Puts PadIcons' icon at the start of the text. */
    static void setIcon(TextView view, String icon, int dp, int color) {
        // A relative start places the icon left of the text in left-to-right layouts and right of
        // it in right-to-left ones. Its bounds come from the bitmap's own size.
        Drawable drawable = icon(view.getContext(), icon, dp, color);
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
        view.setCompoundDrawablePadding(dp(view.getContext(), 8));
    }

    /** PadIcons' vector icon drawn in a square of the given size and colour. */
    static Drawable icon(Context context, String icon, int dp, int color) {
        // Clamped to 1 because Bitmap.createBitmap throws on a zero size, which dp gives for 0 or
        // for tiny values.
        int side = Math.max(1, dp(context, dp));
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        // PadIcons reach a little past half the side, so the icon is drawn at 0.4 of it.
        if (PadIcons.known(icon)) PadIcons.draw(new Canvas(bitmap), icon, side / 2f, side / 2f, side * 0.4f, color);
        // For a name PadIcons does not know, this returns the blank, transparent bitmap, so the
        // caller still gets a drawable of the right size.
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    static Drawable rounded(Context context, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    static Drawable panel(Context context) {
        return panel(context, 12, CARD, LINE);
    }

    static Drawable panel(Context context, int radiusDp, int fill, int stroke) {
        // The cast holds because rounded always builds a GradientDrawable.
        GradientDrawable drawable = (GradientDrawable) rounded(context, fill, radiusDp);
        // The stroke is at least 1 px, so the border stays visible where 1 dp rounds to 0.
        drawable.setStroke(Math.max(1, dp(context, 1)), stroke);
        return drawable;
    }

    /** The ripple a tappable card shows when pressed. */
    static Drawable tap(Context context, int radiusDp) {
        // The ripple colour is TEXT at alpha 40 of 255. The white rounded drawable is only the
        // mask: it limits the ripple to the rounded shape and is never drawn itself. The null
        // content means nothing shows until the view is pressed.
        return new RippleDrawable(ColorStateList.valueOf(alpha(TEXT, 40)), null,
                rounded(context, 0xFFFFFFFF, radiusDp));
    }

    /**
     * Clips the view and its children to a rounded rectangle through the view's outline. The same
     * outline also shapes the shadow that lift gives.
     */
    static void roundCorners(View view, final int dp) {
        final float radius = dp(view.getContext(), dp);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline outline) {
                // Reads the size when the outline is asked for, not when it is set, so the shape
                // follows later layouts and resizes.
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        view.setClipToOutline(true);
    }

    static void lift(View view, int dp) {
        // The elevation is a third of the given dp in pixels, so lift(view, 6) at density 3 gives
        // 18 / 3 = 6 px.
        view.setElevation(dp(view.getContext(), dp) / 3f);
    }

    /**
     * Full parent width and wrapped height, with a bottom margin that spaces items stacked in a
     * vertical LinearLayout.
     */
    static LinearLayout.LayoutParams wide(Context context, int bottomMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(context, bottomMarginDp);
        return params;
    }

    /** Pads the view by the system bars' insets on the edges named, over its own padding. */
    static void fit(View view, final boolean top, final boolean bottom, final boolean sides) {
        // The padding is captured once, before any insets arrive. Each later insets pass therefore
        // adds to the original padding instead of piling onto the last result.
        final int left = view.getPaddingLeft(), up = view.getPaddingTop();
        final int right = view.getPaddingRight(), down = view.getPaddingBottom();
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(left + (sides ? insets.getSystemWindowInsetLeft() : 0),
                    up + (top ? insets.getSystemWindowInsetTop() : 0),
                    right + (sides ? insets.getSystemWindowInsetRight() : 0),
                    down + (bottom ? insets.getSystemWindowInsetBottom() : 0));
            // Returned unconsumed so the children still receive the insets.
            return insets;
        });
        // Asks for a pass now, so the padding is applied even if the window already dispatched its
        // insets.
        view.requestApplyInsets();
    }

    /** A cover drawn from the title: a colour picked from it and its first letter. */
    static Drawable cover(Context context, String title) {
        // A null or blank title falls back to a question mark, so the letter step below always has
        // one code point to take.
        String name = title == null || title.trim().isEmpty() ? "?" : title.trim();
        int side = dp(context, 96);
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The hue comes from the trimmed title's hash, so the same title always gets the same
        // colour. The remainder by 360 lies in -359..359 and abs maps it to 0..359; for example, a
        // hash of -725 gives -5 and a hue of 5. Saturation and value are fixed, so covers differ
        // only in hue.
        float[] hsv = {Math.abs(name.hashCode() % 360), 0.55f, 0.45f};
        canvas.drawColor(Color.HSVToColor(hsv));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(TEXT);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // The letter's text size is half the side.
        paint.setTextSize(side * 0.5f);
        paint.setTextAlign(Paint.Align.CENTER);
        // Takes one whole code point rather than one char, so a title that starts with a surrogate
        // pair keeps both halves.
        String letter = name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase();
        // drawText positions the text by its baseline. Ascent is negative and descent positive, so
        // moving down by minus half their sum puts the middle of the glyph box on the centre.
        canvas.drawText(letter, side / 2f, side / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    static TextView chip(Context context, String text, int color) {
        TextView view = title(context, text, 12, color);
        view.setPadding(dp(context, 10), dp(context, 4), dp(context, 10), dp(context, 4));
        // The fill and the border are the text colour itself at alpha 36 and 120 of 255, so one
        // colour argument gives a matching tinted chip.
        view.setBackground(panel(context, 12, alpha(color, 36), alpha(color, 120)));
        return view;
    }

    /** The small brand mark of the screen headers. */
    static View brandMark(Context context) {
        TextView view = title(context, "BX", 13, ACCENT_INK);
        view.setGravity(Gravity.CENTER);
        view.setBackground(rounded(context, ACCENT, 8));
        // A fixed 32 dp square. These are LinearLayout params, so they only take effect when the
        // parent is a LinearLayout.
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(context, 32), dp(context, 32)));
        return view;
    }

    /**
     * Under an hour it shows minutes only. Otherwise it shows whole hours and the remaining
     * minutes, so 125 gives "2 ч 5 мин".
     */
    static String playtime(long minutes) {
        if (minutes < 60) return minutes + " мин";
        return minutes / 60 + " ч " + minutes % 60 + " мин";
    }

    /**
     * Mixes each ARGB channel linearly: amount 0 gives from and 1 gives to. For example, a channel
     * of 0 blended with 200 at 0.25 gives 50.
     */
    static int blend(int from, int to, float amount) {
        float keep = 1 - amount;
        return Color.argb(Math.round(Color.alpha(from) * keep + Color.alpha(to) * amount),
                Math.round(Color.red(from) * keep + Color.red(to) * amount),
                Math.round(Color.green(from) * keep + Color.green(to) * amount),
                Math.round(Color.blue(from) * keep + Color.blue(to) * amount));
    }

    static int alpha(int color, int alpha) {
        // Keeps the RGB and replaces the top byte, so alpha must be in 0..255. Only its low 8 bits
        // survive the shift; for example, TEXT at 40 is about 16% opaque.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
