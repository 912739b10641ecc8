/*
 * Draws a fixed set of control icons for an overlay directly onto an Android Canvas from lines,
 * arcs, circles and paths, so no image files are loaded. Callers check an id with known() and then
 * call draw(). draw() sets the shared paints' color and stroke width and then runs a private
 * routine for that icon; every id known() accepts has a case there. All routines share two static
 * paints, one path and one rectangle, and each call overwrites them, so one draw must finish
 * before another starts. Shapes are placed by offsets from (cx, cy) scaled by s, mostly within ±s,
 * so an icon spans about 2s across.
 */
package ru.brasanex.launcher;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Векторные иконки для оверлея: рисуются кодом на {@link Canvas} — ни одного файла из ассетов,
 * четкость в любом масштабе. Каждая рисуется в квадрате со стороной {@code s} с центром в (cx, cy);
 * цвет передаётся параметром {@code color} в {@link #draw}.
 */
final class PadIcons {

    /**
     * Stroke paint for outlines. Its color and width are reset on every draw() call, and fist()
     * briefly changes its color.
     */
    private static final Paint LINE = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fill paint for discs and solid shapes. draw() sets its color, and fist() reads that color
     * back to restore LINE.
     */
    private static final Paint SOLID = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch path reused by every path-based routine. Each routine calls reset() before building,
     * and triangle() resets it too, so a caller must be done with PATH before calling triangle().
     */
    private static final Path PATH = new Path();
    /**
     * Scratch rectangle for rounded boxes, arcs and clipping. Each routine sets it right before
     * the call that uses it.
     */
    private static final RectF BOX = new RectF();

    static {
        // Round caps and joins keep short strokes and path corners soft at the thick widths draw()
        // sets.
        LINE.setStyle(Paint.Style.STROKE);
        LINE.setStrokeCap(Paint.Cap.ROUND);
        LINE.setStrokeJoin(Paint.Join.ROUND);
        SOLID.setStyle(Paint.Style.FILL);
    }

    private PadIcons() {}

    /** Есть ли векторная отрисовка для этой иконки. */
    static boolean known(String id) {
        // Null, empty and "letter" give false. The switch then lists the same 46 ids that draw()
        // handles, so a true result means draw() paints something.
        if (id == null || id.isEmpty() || "letter".equals(id)) return false;
        switch (id) {
            case "stick": case "pad": case "boots": case "jump": case "crouch": case "run":
            case "sneak": case "wheel": case "gas": case "brake": case "handbrake":
            case "gearup": case "geardown": case "camera": case "fist": case "fist2":
            case "kick": case "kick2": case "shield": case "grab": case "fire": case "aim":
            case "reload": case "hand": case "torch": case "pick": case "cube": case "bag":
            case "throw": case "menu": case "ok": case "cancel": case "next": case "skip":
            case "eye": case "mouseL": case "mouseR": case "gamepad": case "phone": case "monitor":
            case "keyboard": case "spin": case "up": case "down": case "left": case "right":
                return true;
            default:
                return false;
        }
    }

    /** Нарисовать иконку {@code id} в квадрате со стороной {@code s}, центр (cx, cy), цветом {@code color}. */
    static void draw(Canvas c, String id, float cx, float cy, float s, int color) {
        // Color and width are set before dispatch because every helper draws with LINE and SOLID
        // as they stand. The width is 16% of s with a floor of 1.6, so s = 8 gives 1.6 rather than
        // 1.28, and s = 40 gives 6.4.
        LINE.setColor(color);
        LINE.setStrokeWidth(Math.max(1.6f, s * 0.16f));
        SOLID.setColor(color);
        // A null id throws NullPointerException in a String switch, and an unlisted id falls to
        // default and draws nothing. A known() check beforehand avoids both.
        switch (id) {
            case "stick": stick(c, cx, cy, s); break;
            case "pad": pad(c, cx, cy, s); break;
            case "boots": boots(c, cx, cy, s); break;
            case "jump": jump(c, cx, cy, s); break;
            case "crouch": crouch(c, cx, cy, s); break;
            case "run": run(c, cx, cy, s); break;
            case "sneak": sneak(c, cx, cy, s); break;
            case "wheel": wheel(c, cx, cy, s); break;
            case "gas": pedal(c, cx, cy, s, true); break;
            case "brake": pedal(c, cx, cy, s, false); break;
            case "handbrake": handbrake(c, cx, cy, s); break;
            case "gearup": gear(c, cx, cy, s, true); break;
            case "geardown": gear(c, cx, cy, s, false); break;
            case "camera": camera(c, cx, cy, s); break;
            case "fist": fist(c, cx, cy, s, false); break;
            case "fist2": fist(c, cx, cy, s, true); break;
            case "kick": kick(c, cx, cy, s, false); break;
            case "kick2": kick(c, cx, cy, s, true); break;
            case "shield": shield(c, cx, cy, s); break;
            case "grab": grab(c, cx, cy, s); break;
            case "fire": fire(c, cx, cy, s); break;
            case "aim": aim(c, cx, cy, s); break;
            case "reload": reload(c, cx, cy, s); break;
            case "hand": hand(c, cx, cy, s); break;
            case "torch": torch(c, cx, cy, s); break;
            case "pick": pick(c, cx, cy, s); break;
            case "cube": cube(c, cx, cy, s); break;
            case "bag": bag(c, cx, cy, s); break;
            case "throw": toss(c, cx, cy, s); break;
            case "menu": menu(c, cx, cy, s); break;
            case "ok": ok(c, cx, cy, s); break;
            case "cancel": cancel(c, cx, cy, s); break;
            case "next": next(c, cx, cy, s, false); break;
            case "skip": next(c, cx, cy, s, true); break;
            case "eye": eye(c, cx, cy, s); break;
            case "mouseL": mouse(c, cx, cy, s, true); break;
            case "mouseR": mouse(c, cx, cy, s, false); break;
            case "gamepad": gamepad(c, cx, cy, s); break;
            case "phone": phone(c, cx, cy, s); break;
            case "monitor": monitor(c, cx, cy, s); break;
            case "keyboard": keyboard(c, cx, cy, s); break;
            case "spin": spin(c, cx, cy, s); break;
            // Direction ids reuse arrow() at 1.3 times s, with the angle measured clockwise from
            // up, so 90 points right and 270 points left. With s = 20 the arrow size is 26, and
            // its tip lands 0.6 × 26 = 15.6 from center.
            case "up": arrow(c, cx, cy, s * 1.3f, 0); break;
            case "right": arrow(c, cx, cy, s * 1.3f, 90); break;
            case "down": arrow(c, cx, cy, s * 1.3f, 180); break;
            case "left": arrow(c, cx, cy, s * 1.3f, 270); break;
            default: break;
        }
    }

    // ===== пиктограммы (все в квадрате s) =====

    /** Геймпад: корпус, крестовина слева, круглые кнопки справа. */
    private static void gamepad(Canvas c, float cx, float cy, float s) {
        // The body is 1.9s wide and 1.0s tall and sits 0.05s below center, with corner radius
        // 0.40s.
        BOX.set(cx - s * 0.95f, cy - s * 0.45f, cx + s * 0.95f, cy + s * 0.55f);
        c.drawRoundRect(BOX, s * 0.40f, s * 0.40f, LINE);
        float dx = cx - s * 0.48f;
        // Both cross bars are 0.36s long and meet at (cx − 0.48s, cy + 0.05s). The horizontal
        // bar's midpoint is dx, and the vertical bar's midpoint is cy + 0.05s.
        c.drawLine(cx - s * 0.66f, cy + s * 0.05f, cx - s * 0.30f, cy + s * 0.05f, LINE);
        c.drawLine(dx, cy - s * 0.13f, dx, cy + s * 0.23f, LINE);
        c.drawCircle(cx + s * 0.34f, cy + s * 0.20f, s * 0.11f, SOLID);
        c.drawCircle(cx + s * 0.60f, cy - s * 0.06f, s * 0.11f, SOLID);
    }

    /** Телефон: корпус с динамиком и кнопкой. */
    private static void phone(Canvas c, float cx, float cy, float s) {
        // The body is a tall 1.04s by 1.84s box, with a short speaker stroke near the top and a
        // filled dot near the bottom.
        BOX.set(cx - s * 0.52f, cy - s * 0.92f, cx + s * 0.52f, cy + s * 0.92f);
        c.drawRoundRect(BOX, s * 0.20f, s * 0.20f, LINE);
        c.drawLine(cx - s * 0.16f, cy - s * 0.66f, cx + s * 0.16f, cy - s * 0.66f, LINE);
        c.drawCircle(cx, cy + s * 0.64f, s * 0.09f, SOLID);
    }

    /** Клавиатура: корпус с рядами клавиш и пробелом. */
    private static void keyboard(Canvas c, float cx, float cy, float s) {
        BOX.set(cx - s * 0.95f, cy - s * 0.62f, cx + s * 0.95f, cy + s * 0.62f);
        c.drawRoundRect(BOX, s * 0.16f, s * 0.16f, LINE);
        // i runs −1, 0, 1, which puts three key dots at cx − 0.44s, cx and cx + 0.44s. The bar
        // below spans the same 0.88s.
        for (int i = -1; i <= 1; i++) {
            c.drawCircle(cx + i * s * 0.44f, cy - s * 0.22f, s * 0.08f, SOLID);
        }
        c.drawLine(cx - s * 0.44f, cy + s * 0.26f, cx + s * 0.44f, cy + s * 0.26f, LINE);
    }

    /** Монитор: экран со стойкой и подставкой. */
    private static void monitor(Canvas c, float cx, float cy, float s) {
        // The screen box ends at cy + 0.36s, exactly where the stand line starts. The base is a
        // separate line at cy + 0.80s.
        BOX.set(cx - s * 0.92f, cy - s * 0.80f, cx + s * 0.92f, cy + s * 0.36f);
        c.drawRoundRect(BOX, s * 0.16f, s * 0.16f, LINE);
        c.drawLine(cx, cy + s * 0.36f, cx, cy + s * 0.66f, LINE);
        c.drawLine(cx - s * 0.44f, cy + s * 0.80f, cx + s * 0.44f, cy + s * 0.80f, LINE);
    }

    /** Вращение: дуга со стрелкой. */
    private static void spin(Canvas c, float cx, float cy, float s) {
        BOX.set(cx - s * 0.72f, cy - s * 0.72f, cx + s * 0.72f, cy + s * 0.72f);
        // Android arcs are measured clockwise from 3 o'clock, so starting at 120° and sweeping
        // 280° ends at 400°, which is 40°.
        c.drawArc(BOX, 120, 280, false, LINE);
        // Rotating 40° about the center moves the point (cx + 0.72s, cy) onto the arc's end.
        // Rotating 90° about that point then turns the right-pointing triangle to face along the
        // clockwise sweep. restore() undoes both rotations for later drawing.
        c.save();
        c.rotate(40, cx, cy);
        c.rotate(90, cx + s * 0.72f, cy);
        triangle(c, cx + s * 0.72f, cy, s * 0.34f);
        c.restore();
    }

    /** Стик: большое кольцо с маленьким центрированным кружком-рукояткой. */
    private static void stick(Canvas c, float cx, float cy, float s) {
        c.drawCircle(cx, cy, s * 0.90f, LINE);
        c.drawCircle(cx, cy, s * 0.32f, SOLID);
    }

    /** D-pad: крестовина из четырёх стрелок вверх/вниз/влево/вправо. */
    private static void pad(Canvas c, float cx, float cy, float s) {
        // Each arrow has size 0.5s and sits 0.35s from center. Its tip reaches 0.35s + 0.3s =
        // 0.65s out, and its tail stops 0.35s − 0.275s = 0.075s from center, which leaves the
        // middle open.
        float d = s * 0.35f;
        float a = s * 0.5f;
        arrow(c, cx, cy - d, a, 0);
        arrow(c, cx, cy + d, a, 180);
        arrow(c, cx - d, cy, a, 270);
        arrow(c, cx + d, cy, a, 90);
    }

    /** Две стилизованные ноги — шаг. */
    private static void boots(Canvas c, float cx, float cy, float s) {
        // Both feet have height 0.5s and are offset diagonally, one lower-left and one
        // upper-right.
        float h = s * 0.5f;
        foot(c, cx - s * 0.38f, cy + s * 0.18f, h);
        foot(c, cx + s * 0.36f, cy - s * 0.24f, h);
    }

    private static void foot(Canvas c, float cx, float cy, float h) {
        // The sole's corner radius equals its half-width of 0.42h, so both ends are fully round.
        // The heel disc below it spans cy + 0.59h to cy + 1.11h.
        BOX.set(cx - h * 0.42f, cy - h * 0.9f, cx + h * 0.42f, cy + h * 0.55f);
        c.drawRoundRect(BOX, h * 0.42f, h * 0.42f, SOLID);
        c.drawCircle(cx, cy + h * 0.85f, h * 0.26f, SOLID);
    }

    /** Стрелка вверх + полоса внизу = прыжок. */
    private static void jump(Canvas c, float cx, float cy, float s) {
        // The arrow is raised 0.15s, so its tail (0.55 × 1.05s below the arrow's center) ends near
        // cy + 0.43s, clear of the ground bar at cy + 0.78s.
        arrow(c, cx, cy - s * 0.15f, s * 1.05f, 0);
        c.drawLine(cx - s * 0.7f, cy + s * 0.78f, cx + s * 0.7f, cy + s * 0.78f, LINE);
    }

    /** Стрелка вниз + полоса внизу = присед. */
    private static void crouch(Canvas c, float cx, float cy, float s) {
        // Rotated 180°, the arrow's tip points down and lands at cy + 0.05s + 0.6 × 1.05s = cy +
        // 0.68s, above the bar at cy + 0.85s.
        arrow(c, cx, cy + s * 0.05f, s * 1.05f, 180);
        c.drawLine(cx - s * 0.7f, cy + s * 0.85f, cx + s * 0.7f, cy + s * 0.85f, LINE);
    }

    /** Два шеврона вперёд = бег. */
    private static void run(Canvas c, float cx, float cy, float s) {
        // The chevrons are 0.6s apart and each is about 0.43s wide, so a 0.17s gap separates them.
        chevron(c, cx - s * 0.35f, cy, s * 0.62f);
        chevron(c, cx + s * 0.25f, cy, s * 0.62f);
    }

    /** Силуэт на полусогнутых = крадущийся. */
    private static void sneak(Canvas c, float cx, float cy, float s) {
        c.drawCircle(cx - s * 0.45f, cy - s * 0.25f, s * 0.26f, SOLID); // голова
        PATH.reset();
        // A single quadratic curve starts just right of the head, bends up through a control point
        // at cy − 0.50s and comes down to cy + 0.35s.
        PATH.moveTo(cx - s * 0.20f, cy - s * 0.05f);
        PATH.quadTo(cx + s * 0.35f, cy - s * 0.50f, cx + s * 0.70f, cy + s * 0.35f);
        c.drawPath(PATH, LINE);
        c.drawLine(cx - s * 0.75f, cy + s * 0.75f, cx + s * 0.75f, cy + s * 0.75f, LINE); // земля
    }

    /** Руль. */
    private static void wheel(Canvas c, float cx, float cy, float s) {
        // Three spokes run from the rim at 0.9s in to the hub edge at 0.26s, going left, right and
        // down. There is no top spoke.
        c.drawCircle(cx, cy, s * 0.92f, LINE);
        c.drawCircle(cx, cy, s * 0.26f, SOLID);
        c.drawLine(cx - s * 0.9f, cy, cx - s * 0.26f, cy, LINE); // крест-спица
        c.drawLine(cx + s * 0.9f, cy, cx + s * 0.26f, cy, LINE);
        c.drawLine(cx, cy + s * 0.9f, cx, cy + s * 0.26f, LINE);
    }

    /** Педаль газа (узкая) или тормоза (широкая). */
    private static void pedal(Canvas c, float cx, float cy, float s, boolean gas) {
        // With s = 20, half-width is 6.8 for gas and 10 for brake. The outline's top and bottom
        // edges both drop 0.30s from left to right, forming a slanted parallelogram.
        float halfW = gas ? s * 0.34f : s * 0.50f;
        PATH.reset();
        PATH.moveTo(cx - halfW, cy - s * 0.75f);
        PATH.lineTo(cx + halfW, cy - s * 0.45f);
        PATH.lineTo(cx + halfW, cy + s * 0.80f);
        PATH.lineTo(cx - halfW, cy + s * 0.50f);
        PATH.close();
        c.drawPath(PATH, LINE);
        for (int i = 0; i < 3; i++) { // рифление
            // Grooves sit at −0.30s, +0.05s and +0.40s. Each drops 0.14s over 1.2·halfW, so it
            // tilts the same way as the pedal edges.
            float y = cy + s * (-0.30f + i * 0.35f);
            c.drawLine(cx - halfW * 0.6f, y, cx + halfW * 0.6f, y + s * 0.14f, LINE);
        }
    }

    /** Ручник: основание и рычаг с рукоятью. */
    private static void handbrake(Canvas c, float cx, float cy, float s) {
        // A base line, then a curved lever rising from cy + 0.75s to cy − 0.55s, capped by a grip
        // disc centered at cy − 0.70s.
        c.drawLine(cx - s * 0.65f, cy + s * 0.80f, cx + s * 0.50f, cy + s * 0.80f, LINE);
        PATH.reset();
        PATH.moveTo(cx - s * 0.40f, cy + s * 0.75f);
        PATH.quadTo(cx + s * 0.10f, cy + s * 0.30f, cx + s * 0.45f, cy - s * 0.55f);
        c.drawPath(PATH, LINE);
        c.drawCircle(cx + s * 0.50f, cy - s * 0.70f, s * 0.26f, SOLID);
    }

    /** Рычаг КПП со стрелкой вверх (повышение) или вниз (понижение). */
    private static void gear(Canvas c, float cx, float cy, float s, boolean up) {
        // The shaft stops at cy − 0.3s. The ball below it, radius 0.26s centered at cy − 0.5s,
        // spans cy − 0.76s to cy − 0.24s and so covers the shaft's end.
        c.drawLine(cx - s * 0.15f, cy + s * 0.8f, cx - s * 0.15f, cy - s * 0.3f, LINE); // рычаг
        c.drawCircle(cx - s * 0.15f, cy - s * 0.5f, s * 0.26f, SOLID); // шар
        // The up arrow sits 0.05s above center and the down arrow 0.15s below it, each of size
        // 0.7s.
        arrow(c, cx + s * 0.55f, cy + (up ? -s * 0.05f : s * 0.15f), s * 0.7f, up ? 0 : 180);
    }

    /** Камера: корпус с объективом. */
    private static void camera(Canvas c, float cx, float cy, float s) {
        BOX.set(cx - s * 0.85f, cy - s * 0.45f, cx + s * 0.85f, cy + s * 0.60f);
        c.drawRoundRect(BOX, s * 0.20f, s * 0.20f, LINE);
        // The lens center at cy + 0.08s is close to the body's vertical middle at cy + 0.075s. The
        // lid stroke sits 0.10s above the body's top edge.
        c.drawCircle(cx, cy + s * 0.08f, s * 0.30f, LINE);
        c.drawLine(cx - s * 0.4f, cy - s * 0.55f, cx + s * 0.1f, cy - s * 0.55f, LINE); // крышка
    }

    /** Кулак; {@code arc} добавляет дугу размаха. */
    private static void fist(Canvas c, float cx, float cy, float s, boolean arc) {
        BOX.set(cx - s * 0.70f, cy - s * 0.55f, cx + s * 0.45f, cy + s * 0.60f);
        c.drawRoundRect(BOX, s * 0.30f, s * 0.30f, SOLID); // кулак
        // LINE switches to a fixed color so the seams at cy − 0.25s, cy + 0.03s and cy + 0.31s
        // stand out on the filled block. The next reset copies SOLID's color, which draw() set,
        // and the swing arc is drawn only after that reset.
        LINE.setColor(0xFF0B0B0F);
        for (int i = 0; i < 3; i++) { // стыки костяшек
            float y = cy - s * 0.25f + i * s * 0.28f;
            c.drawLine(cx - s * 0.5f, y, cx + s * 0.2f, y, LINE);
        }
        LINE.setColor(SOLID.getColor());
        c.drawCircle(cx + s * 0.60f, cy + s * 0.05f, s * 0.22f, SOLID); // большой палец
        if (arc) {
            // The arc box is centered at (cx − 0.5s, cy + 0.025s). Going from 120° through 140° of
            // sweep, the arc curves from lower left around the left side to upper left, behind the
            // fist.
            BOX.set(cx - s * 1.05f, cy - s * 0.95f, cx + s * 0.05f, cy + s * 1.00f);
            c.drawArc(BOX, 120, 140, false, LINE);
        }
    }

    /** Нога (пинок); {@code arc} — дуга. */
    private static void kick(Canvas c, float cx, float cy, float s, boolean arc) {
        PATH.reset();
        // A filled L shape: a leg column 0.43s wide running down from cy − 0.80s, then a foot
        // reaching right to cx + 0.80s between cy + 0.30s and cy + 0.78s.
        PATH.moveTo(cx - s * 0.55f, cy - s * 0.80f);
        PATH.lineTo(cx - s * 0.12f, cy - s * 0.80f);
        PATH.lineTo(cx - s * 0.12f, cy + s * 0.30f);
        PATH.lineTo(cx + s * 0.80f, cy + s * 0.30f);
        PATH.lineTo(cx + s * 0.80f, cy + s * 0.78f);
        PATH.lineTo(cx - s * 0.55f, cy + s * 0.78f);
        PATH.close();
        c.drawPath(PATH, SOLID);
        if (arc) {
            // The box center is (cx + 0.475s, cy + 0.25s). Starting at −60° and sweeping 120°
            // draws its right side from upper right to lower right, in front of the foot.
            BOX.set(cx - s * 0.20f, cy - s * 0.50f, cx + s * 1.15f, cy + s * 1.00f);
            c.drawArc(BOX, -60, 120, false, LINE);
        }
    }

    /** Щит. */
    private static void shield(Canvas c, float cx, float cy, float s) {
        PATH.reset();
        PATH.moveTo(cx, cy - s * 0.85f); // макушка по центру
        PATH.lineTo(cx + s * 0.75f, cy - s * 0.5f);
        PATH.lineTo(cx + s * 0.75f, cy + s * 0.2f);
        // Both quadratic curves end at the bottom point cy + 0.90s, giving the rounded lower half
        // that joins the straight sides at cy + 0.2s.
        PATH.quadTo(cx + s * 0.6f, cy + s * 0.75f, cx, cy + s * 0.90f);
        PATH.quadTo(cx - s * 0.6f, cy + s * 0.75f, cx - s * 0.75f, cy + s * 0.2f);
        PATH.lineTo(cx - s * 0.75f, cy - s * 0.5f);
        PATH.close();
        c.drawPath(PATH, LINE);
    }

    /** Две пластины-захвата = схват. */
    private static void grab(Canvas c, float cx, float cy, float s) {
        // The plates are each 0.8s wide with a 0.2s gap between them. The small downward arrow
        // above sits over that gap.
        BOX.set(cx - s * 0.90f, cy - s * 0.35f, cx - s * 0.10f, cy + s * 0.35f);
        c.drawRoundRect(BOX, s * 0.20f, s * 0.20f, SOLID);      // левая
        BOX.set(cx + s * 0.10f, cy - s * 0.35f, cx + s * 0.90f, cy + s * 0.35f);
        c.drawRoundRect(BOX, s * 0.20f, s * 0.20f, SOLID);      // правая
        arrow(c, cx - s * 0.02f, cy - s * 0.62f, s * 0.44f, 180); // удержание-вниз
    }

    /** Звезда-выстрел. */
    private static void fire(Canvas c, float cx, float cy, float s) {
        // A disc of radius 0.42s plus eight rays running from 0.62s to 0.95s, leaving a 0.20s
        // empty ring around the disc.
        c.drawCircle(cx, cy, s * 0.42f, SOLID);
        for (int i = 0; i < 8; i++) {
            // a = i·π/4 gives 0°, 45° and so on up to 315°. The casts are needed because Math
            // returns double.
            double a = i * Math.PI / 4d;
            float r1 = s * 0.62f, r2 = s * 0.95f;
            c.drawLine(cx + (float) Math.cos(a) * r1, cy + (float) Math.sin(a) * r1,
                    cx + (float) Math.cos(a) * r2, cy + (float) Math.sin(a) * r2, LINE);
        }
    }

    /** Прицел. */
    private static void aim(Canvas c, float cx, float cy, float s) {
        // Two rings plus one tick on each side, running from 0.6s to s. Each tick crosses the
        // outer ring at 0.85s and stops short of the inner ring at 0.40s.
        c.drawCircle(cx, cy, s * 0.85f, LINE);
        c.drawCircle(cx, cy, s * 0.40f, LINE);
        c.drawLine(cx, cy - s, cx, cy - s * 0.6f, LINE);
        c.drawLine(cx, cy + s * 0.6f, cx, cy + s, LINE);
        c.drawLine(cx - s, cy, cx - s * 0.6f, cy, LINE);
        c.drawLine(cx + s * 0.6f, cy, cx + s, cy, LINE);
    }

    /** Перезарядка: дуга со стрелкой. */
    private static void reload(Canvas c, float cx, float cy, float s) {
        BOX.set(cx - s * 0.80f, cy - s * 0.80f, cx + s * 0.80f, cy + s * 0.80f);
        // The arc runs from 40° to 320°, leaving an 80° gap on the right. The arrowhead sits about
        // 0.85s from center at about 43°, by the arc's start, and is rotated 45°.
        c.drawArc(BOX, 40, 280, false, LINE);
        arrow(c, cx + s * 0.62f, cy + s * 0.58f, s * 0.5f, 45);
    }

    /** Раскрытая ладонь = взаимодействие. */
    private static void hand(Canvas c, float cx, float cy, float s) {
        // The palm's top is at cy − 0.10s. The fingers start at cy − 0.05s, inside the palm, so
        // the strokes join the filled shape.
        BOX.set(cx - s * 0.50f, cy - s * 0.10f, cx + s * 0.50f, cy + s * 0.85f);
        c.drawRoundRect(BOX, s * 0.28f, s * 0.28f, SOLID); // ладонь
        for (int i = 0; i < 3; i++) { // пальцы
            float x = cx - s * 0.32f + i * s * 0.32f;
            c.drawLine(x, cy - s * 0.05f, x, cy - s * 0.80f, LINE);
        }
        c.drawLine(cx - s * 0.55f, cy + s * 0.20f, cx - s * 0.85f, cy - s * 0.25f, LINE); // большой
    }

    /** Фонарь. */
    private static void torch(Canvas c, float cx, float cy, float s) {
        // The handle ends at cx − 0.25s. The beam is a trapezoid that widens from 0.5s tall at cx
        // − 0.20s to 1.5s tall at cx + 0.90s.
        BOX.set(cx - s * 0.90f, cy - s * 0.30f, cx - s * 0.25f, cy + s * 0.30f);
        c.drawRoundRect(BOX, s * 0.12f, s * 0.12f, SOLID); // рукоять
        PATH.reset();
        PATH.moveTo(cx - s * 0.20f, cy - s * 0.25f);
        PATH.lineTo(cx + s * 0.90f, cy - s * 0.75f);
        PATH.lineTo(cx + s * 0.90f, cy + s * 0.75f);
        PATH.lineTo(cx - s * 0.20f, cy + s * 0.25f);
        PATH.close();
        c.drawPath(PATH, LINE);
    }

    /** Кирка. */
    private static void pick(Canvas c, float cx, float cy, float s) {
        c.drawLine(cx - s * 0.55f, cy + s * 0.85f, cx + s * 0.35f, cy - s * 0.55f, LINE); // рукоять
        PATH.reset();
        PATH.moveTo(cx - s * 0.55f, cy - s * 0.35f);
        // The head is a separate curve arching over the upper end of the diagonal handle.
        PATH.quadTo(cx + s * 0.10f, cy - s * 0.95f, cx + s * 0.90f, cy - s * 0.55f);
        c.drawPath(PATH, LINE);
    }

    /** Блок. */
    private static void cube(Canvas c, float cx, float cy, float s) {
        // The outline is a hexagon with side corners at ±0.85s and top and bottom points at
        // ±0.90s. The three lines from the center to the top, lower-left and lower-right corners
        // make it read as a cube.
        PATH.reset();
        PATH.moveTo(cx, cy - s * 0.90f);
        PATH.lineTo(cx + s * 0.85f, cy - s * 0.45f);
        PATH.lineTo(cx + s * 0.85f, cy + s * 0.45f);
        PATH.lineTo(cx, cy + s * 0.90f);
        PATH.lineTo(cx - s * 0.85f, cy + s * 0.45f);
        PATH.lineTo(cx - s * 0.85f, cy - s * 0.45f);
        PATH.close();
        c.drawPath(PATH, LINE);
        c.drawLine(cx, cy - s * 0.90f, cx, cy, LINE);                         // ребро-мост вверх
        c.drawLine(cx, cy, cx - s * 0.85f, cy + s * 0.45f, LINE);
        c.drawLine(cx, cy, cx + s * 0.85f, cy + s * 0.45f, LINE);
    }

    /** Сумка. */
    private static void bag(Canvas c, float cx, float cy, float s) {
        BOX.set(cx - s * 0.75f, cy - s * 0.35f, cx + s * 0.75f, cy + s * 0.85f);
        c.drawRoundRect(BOX, s * 0.22f, s * 0.22f, LINE);                      // корпус
        // Sweeping from 180° through 180° keeps only the box's upper half. The handle's ends sit
        // at cy − 0.475s, just above the body's top at cy − 0.35s.
        BOX.set(cx - s * 0.40f, cy - s * 0.85f, cx + s * 0.40f, cy - s * 0.10f);
        c.drawArc(BOX, 180, 180, false, LINE);                                  // дужка
        c.drawLine(cx - s * 0.75f, cy + s * 0.20f, cx + s * 0.75f, cy + s * 0.20f, LINE); // шов
    }

    /** Бросок: траектория-дуга и круглый снаряд. */
    private static void toss(Canvas c, float cx, float cy, float s) {
        PATH.reset();
        // A quadratic curve's midpoint is a quarter of each end plus half the control point, so
        // this arc peaks near cy − 0.35s. The ball sits just below the curve's end.
        PATH.moveTo(cx - s * 0.85f, cy + s * 0.60f);
        PATH.quadTo(cx, cy - s * 1.10f, cx + s * 0.80f, cy + s * 0.20f);
        c.drawPath(PATH, LINE);
        c.drawCircle(cx + s * 0.82f, cy + s * 0.45f, s * 0.28f, SOLID);
    }

    /** Гамбургер-меню. */
    private static void menu(Canvas c, float cx, float cy, float s) {
        // Three bars at cy − 0.5s, cy and cy + 0.5s, each 1.5s long.
        for (int i = -1; i <= 1; i++) {
            c.drawLine(cx - s * 0.75f, cy + i * s * 0.5f, cx + s * 0.75f, cy + i * s * 0.5f, LINE);
        }
    }

    /** Галочка-ОК. */
    private static void ok(Canvas c, float cx, float cy, float s) {
        PATH.reset();
        // The path is left open and only stroked: a short stroke down to the low point, then a
        // longer one up to the right.
        PATH.moveTo(cx - s * 0.8f, cy);
        PATH.lineTo(cx - s * 0.2f, cy + s * 0.6f);
        PATH.lineTo(cx + s * 0.8f, cy - s * 0.65f);
        c.drawPath(PATH, LINE);
    }

    /** Крест-отмена. */
    private static void cancel(Canvas c, float cx, float cy, float s) {
        float h = s * 0.7f;
        c.drawLine(cx - h, cy - h, cx + h, cy + h, LINE);
        c.drawLine(cx + h, cy - h, cx - h, cy + h, LINE);
    }

    /** «Вперёд» (▸ / вдвойне — пропустить). */
    private static void next(Canvas c, float cx, float cy, float s, boolean dbl) {
        // When dbl is false, one triangle is drawn at cx. For skip, two are drawn at cx ± 0.42s;
        // each spans −0.36s to +0.504s around its own x, so the first tip (cx + 0.084s) overlaps
        // the second's back edge (cx + 0.06s) by 0.024s.
        float gap = dbl ? s * 0.42f : 0f;
        float size = s * 0.72f;
        triangle(c, cx - gap, cy, size);
        if (dbl) triangle(c, cx + gap, cy, size);
    }

    /** Глаз. */
    private static void eye(Canvas c, float cx, float cy, float s) {
        PATH.reset();
        // Both curves share the corners at ±0.90s. Their control points are at ±0.85s and each
        // curve's midpoint is half of that, so the outline opens 0.425s above and below center.
        PATH.moveTo(cx - s * 0.90f, cy);
        PATH.quadTo(cx, cy - s * 0.85f, cx + s * 0.90f, cy);
        PATH.quadTo(cx, cy + s * 0.85f, cx - s * 0.90f, cy);
        PATH.close();
        c.drawPath(PATH, LINE);
        c.drawCircle(cx, cy, s * 0.28f, SOLID);
    }

    /** Мышь; {@code left} — закрашена левая кнопка. */
    private static void mouse(Canvas c, float cx, float cy, float s, boolean left) {
        BOX.set(cx - s * 0.55f, cy - s * 0.85f, cx + s * 0.55f, cy + s * 0.85f);
        // The corner radius equals the half-width of 0.55s, so the top and bottom are fully
        // rounded.
        c.drawRoundRect(BOX, s * 0.55f, s * 0.55f, LINE); // корпус
        // заливка одной кнопки: корпус, обрезанный по прямоугольнику кнопки
        PATH.reset();
        if (left) {
            PATH.addRect(cx - s * 0.55f, cy - s * 0.85f, cx, cy - s * 0.05f, Path.Direction.CW);
        } else {
            PATH.addRect(cx, cy - s * 0.85f, cx + s * 0.55f, cy - s * 0.05f, Path.Direction.CW);
        }
        // Because the clip is bracketed by save() and restore(), it does not limit the divider
        // line or later icons. The filled shape drawn inside the clip follows the body's curved
        // top corner.
        c.save();
        c.clipPath(PATH);
        BOX.set(cx - s * 0.55f, cy - s * 0.85f, cx + s * 0.55f, cy + s * 0.85f);
        c.drawRoundRect(BOX, s * 0.55f, s * 0.55f, SOLID);
        c.restore();
        c.drawLine(cx, cy - s * 0.85f, cx, cy - s * 0.05f, LINE); // разделитель кнопок
    }

    // ===== примитивы =====

    /** Стрелка (наконечник) в квадрате {@code s}, повёрнутая на {@code rotDeg} (0 = вверх). */
    private static void arrow(Canvas c, float cx, float cy, float s, float rotDeg) {
        // Rotation is in degrees about (cx, cy) and runs clockwise on screen. The shaft runs
        // ±0.55s, and both barbs meet at the tip 0.6s up. Only LINE is used, so BOX and PATH stay
        // as the caller left them.
        c.save();
        c.rotate(rotDeg, cx, cy);
        c.drawLine(cx, cy + s * 0.55f, cx, cy - s * 0.55f, LINE);               // стержень
        c.drawLine(cx - s * 0.4f, cy - s * 0.15f, cx, cy - s * 0.6f, LINE);     // левый уголок
        c.drawLine(cx + s * 0.4f, cy - s * 0.15f, cx, cy - s * 0.6f, LINE);     // правый уголок
        c.restore();
    }

    /** Шеврон «>» в квадрате {@code s} (бег). */
    private static void chevron(Canvas c, float cx, float cy, float s) {
        // Both strokes meet at (cx + 0.35s, cy). Their open ends are 1.6s apart vertically.
        c.drawLine(cx - s * 0.35f, cy - s * 0.8f, cx + s * 0.35f, cy, LINE);
        c.drawLine(cx + s * 0.35f, cy, cx - s * 0.35f, cy + s * 0.8f, LINE);
    }

    /** Залитый треугольник ▶ остриём вправо, около (cx, cy), размер {@code h}. */
    private static void triangle(Canvas c, float cx, float cy, float h) {
        PATH.reset();
        // The back edge is 0.5h left of cx and the tip 0.7h right of it, so the centroid lies at
        // cx − 0.1h. PATH is reset here and filled with SOLID.
        PATH.moveTo(cx - h * 0.5f, cy - h * 0.8f);
        PATH.lineTo(cx + h * 0.7f, cy);
        PATH.lineTo(cx - h * 0.5f, cy + h * 0.8f);
        PATH.close();
        c.drawPath(PATH, SOLID);
    }
}
