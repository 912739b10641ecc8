/*
 * Runs one Windows game session. onCreate resolves the game folder from the intent and reads its
 * metadata, then either opens only the eX display or starts a launch. The ex-game worker waits for
 * the single ExSession. work then prepares the system, moves the build into app storage when
 * needed, refreshes the recipe, opens the ExDisplay and launches the game through bash under
 * native or fallback Wine. A paint thread draws display changes onto the PadView, a watcher
 * streams game output to the log, and a memory thread stops the game on sustained low memory.
 * Touches become key, mouse and wheel events, and cleanupSession stops everything and releases the
 * session.
 */
package ru.brasanex.launcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game screen. The picture is drawn into a bitmap shown by a PadView, and
 * touches are sent back to the game as keyboard and mouse.
 */
public final class ExActivity extends Activity {

	static final String ACTION_PLAY = "ru.renvoza.ex.PLAY";
	/** Identifies a game; resolved to its folder through ExGame.folderOf. */
	static final String EXTRA_GAME = "game";
	/**
	 * Set to "screen" to open only the eX display and wait for something to draw into it, without
	 * launching a game from a folder.
	 */
	static final String EXTRA_MODE = "mode";
	/**
	 * Absolute path of the game folder; when present it wins over EXTRA_GAME, which onCreate
	 * resolves only when this extra is missing.
	 */
	static final String EXTRA_FOLDER = "folder";
	// Default size; the size actually used comes from gameWidth and gameHeight.
	static final int GAME_WIDTH = 800;
	static final int GAME_HEIGHT = 450;

	/**
	 * The worker, paint, watcher and memory threads all reach views through this main-thread
	 * handler, which is why state and say post instead of setting text directly.
	 */
	private final Handler ui = new Handler(Looper.getMainLooper());
	/**
	 * Each memory watcher keeps the value it got when started; cleanupSession bumps it so an older
	 * watcher loop sees a mismatch and ends.
	 */
	private final AtomicInteger memoryGuardGeneration = new AtomicInteger();
	private PadView pad;
	private TextView status;
	private TextView hud;
	private LinearLayout bar;
	private TextView inputToggle;
	private ScrollView logBox;
	private TextView log;
	private PadPanel keys;

	private File folder;
	private File runFolder;
	private String name;
	private String exe;
	private ExRecipe recipe;
	private JSONObject legacyEnv;

	private ExAudio audio;
	private ExPads.Layout layout;
	/**
	 * One row per control of the current layout, four directions each, in the up, down, left,
	 * right order that control uses. It starts empty, so releaseAll before the first layout does
	 * nothing.
	 */
	private boolean[][] held = new boolean[0][];

	/**
	 * busy is true from startUnchecked until the launch fails, is abandoned or the game exits, and
	 * while it is true a second start is ignored.
	 */
	private volatile boolean busy;
	/**
	 * True once the output watcher thread owns the running game; the worker's finally then leaves
	 * cleanup to that thread.
	 */
	private volatile boolean watching;
	private volatile boolean painting;
	/**
	 * Set by onDestroy, shutdown and the memory guard; work checks it between long steps so a
	 * closing screen abandons the launch.
	 */
	private volatile boolean stopping;
	private Thread worker;
	private Thread painter;
	private Process game;
	/** Whether this activity holds the single eX session. */
	private volatile boolean sessionHeld;

	/** Which input the player wants right now. 0 is "whatever the game is doing". */
	private volatile int inputMode;
	/** Frames drawn during the last second. */
	private volatile int fps;
	/**
	 * Paint-thread counters used only by countFrame; secondStarted of 0 means no one-second window
	 * has begun yet.
	 */
	private int framesThisSecond;
	private long secondStarted;
	/** How often the game itself renders, as opposed to this screen above it. */
	private volatile int gameFps;
	/**
	 * Game frame count read at the start of the current one-second window, so the difference gives
	 * gameFps.
	 */
	private int gameFramesAtSecond;
	/**
	 * Keeps the paint loop from posting pictureArrived more than once until it is reset.
	 */
	private volatile boolean pictureNoticeQueued;
	/**
	 * Set by the display callback when the picture changes and cleared by the paint loop before it
	 * draws; frameSignal is the monitor the loop waits on.
	 */
	private volatile boolean dirty;
	private final Object frameSignal = new Object();
	private ExDisplay display;

	/**
	 * When false the pads are hidden and touches reach the view only as a pointer.
	 */
	private volatile boolean padsOn = true;

	/**
	 * Unity games run at 640 by 360; everything else, including a null recipe, runs at 800 by 450.
	 * Pointer scaling, the display size and the launch arguments all read this same pair, so they
	 * stay in step.
	 */
	static int gameWidth(ExRecipe recipe) {
		return recipe != null && "Unity".equals(recipe.engine) ? 640 : GAME_WIDTH;
	}

	static int gameHeight(ExRecipe recipe) {
		return recipe != null && "Unity".equals(recipe.engine) ? 360 : GAME_HEIGHT;
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		// Landscape from the first pixel.
		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		// Keep the screen on while this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		immersive(this);

		// A game id is resolved to its installed folder only when no folder extra is given, and an
		// id with no installed folder leaves folder null.
		String incomingFolder = getIntent().getStringExtra(EXTRA_FOLDER);
		String incomingGame = getIntent().getStringExtra(EXTRA_GAME);
		if (incomingFolder == null && incomingGame != null) {
			File installed = ExGame.folderOf(this, incomingGame);
			incomingFolder = installed == null ? null : installed.getAbsolutePath();
		}
		folder = incomingFolder == null ? null : new File(incomingFolder);
		// The views must exist before applyLayout, which hands the controls to pad and fills the
		// key panel.
		setContentView(build());
		Ex.syncState(this);
		// read runs before applyLayout so preferredLayout can fall back to the recipe's profile.
		read();
		applyLayout(preferredLayout());

		// Screen mode takes the session here on the UI thread rather than through the worker, and
		// never sets watching, so no game process is started.
		if ("screen".equals(getIntent().getStringExtra(EXTRA_MODE))) {
			if (!ExSession.acquire(this)) {
				state("Другая игра eX уже работает.");
				return;
			}
			String screenMessage = openScreen();
			if (screenMessage != null) {
				// The session is given back directly because sessionHeld is not yet set, and
				// cleanupSession would skip the release.
				ExSession.release(this);
				state("Экран не открылся: " + screenMessage);
				return;
			}
			sessionHeld = true;
			state("Экран eX открыт — ждём, кто в него нарисует.");
		} else if (folder == null || !folder.isDirectory()) {
			// A missing folder stops here with a message; start is reached only with an existing
			// directory.
			state("Папка с игрой не найдена. Эмулируйте игру заново.");
		} else {
			start();
		}
	}

	/**
	 * Hides the status and navigation bars in sticky immersive mode; onWindowFocusChanged applies
	 * it again each time the window regains focus.
	 */
	static void immersive(Activity activity) {
		activity.getWindow().getDecorView().setSystemUiVisibility(
		        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		                | View.SYSTEM_UI_FLAG_FULLSCREEN
		                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}

	/**
	 * Stacks from bottom to top the game view, the status text, the HUD, the button bar, the log
	 * and the key panel, so a visible later view covers the earlier ones.
	 */
	private View build() {
		FrameLayout frame = new FrameLayout(this);
		frame.setBackgroundColor(0xFF000000);

		// The game fills the screen.
		pad = new PadView(this);
		pad.useHardwareCanvas();
		pad.setSubtitle("eX · игра работает на телефоне");
		pad.setListener(new PadView.Listener() {
			// Controls arrive as an index into the current layout plus the finger's offset, which
			// control turns into key presses.
			@Override public void onControl(int control, boolean pressed, int x, int y) {
				ExActivity.this.control(control, pressed, x, y);
			}
			@Override public void onLook(int dx, int dy) {
				// Ignored until both a display and a layout exist. The layout's look factor scales
				// the drag, so a drag of 10 with look 1.5 sends 15.
				if (display != null && layout != null) {
					// Camera look goes to the game as relative mouse motion.
					display.relativeMove(Math.round(dx * layout.look), Math.round(dy * layout.look));
				}
			}
			@Override public void onPointer(int x, int y, int finger, int action) {
				ExActivity.this.pointer(x, y, action);
			}
		});
		frame.addView(pad, new FrameLayout.LayoutParams(-1, -1));

		status = Ui.text(this, "Готовим систему…", 15, Ui.TEXT);
		status.setGravity(Gravity.CENTER);
		status.setPadding(Ui.dp(this, 40), 0, Ui.dp(this, 40), 0);
		frame.addView(status, new FrameLayout.LayoutParams(-1, -1));

		hud = Ui.text(this, "eX", 10, Ui.DIM_FIXED);
		hud.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
		hud.setBackground(Ui.rounded(this, 0x66000000, 8));
		FrameLayout.LayoutParams hudLp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
		hudLp.setMargins(Ui.dp(this, 8), Ui.dp(this, 6), 0, 0);
		frame.addView(hud, hudLp);

		bar = Ui.row(this);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackground(Ui.rounded(this, 0xB00E0E14, 10));
		bar.setPadding(Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 4));
		bar.addView(small(this, "⌨  Клавиши", v -> showKeys(true)));
		bar.addView(small(this, "🎮  Пады", v -> togglePads()));
		inputToggle = small(this, "⇄  Авто", v -> cycleInputMode());
		bar.addView(inputToggle);
		bar.addView(small(this, "📜  Журнал", v -> toggleLog()));
		bar.addView(small(this, "✕  Выйти", v -> finish()));
		FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
		barLp.setMargins(0, Ui.dp(this, 6), Ui.dp(this, 8), 0);
		frame.addView(bar, barLp);

		logBox = new ScrollView(this);
		logBox.setBackgroundColor(0xE0000000);
		logBox.setVisibility(View.GONE);
		log = Ui.text(this, "", 11, Ui.MUTED);
		log.setTypeface(Typeface.MONOSPACE);
		log.setPadding(Ui.dp(this, 14), Ui.dp(this, 48), Ui.dp(this, 14), Ui.dp(this, 14));
		logBox.addView(log);
		frame.addView(logBox, new FrameLayout.LayoutParams(-1, -1));

		keys = new PadPanel(this, new PadPanel.Listener() {
			@Override public void onKey(String key, boolean down) { press(key, down); }
			// The chosen profile is stored per folder path in the ex-controls preferences, the
			// same key preferredLayout reads back.
			@Override public void onProfile(String pick) {
				if (folder != null) {
					getSharedPreferences("ex-controls", MODE_PRIVATE).edit()
					        .putString(folder.getAbsolutePath(), pick).apply();
				}
				applyLayout(pick);
				showKeys(false);
			}
			@Override public void onTilt(boolean on) { }
			@Override public void onClose() { showKeys(false); }
		});
		keys.setTitle("Клавиши и пады");
		keys.setWheel(false, false, false);
		keys.setVisibility(View.GONE);
		frame.addView(keys, new FrameLayout.LayoutParams(-1, -1));
		return frame;
	}

	/**
	 * Shared bar button: a size-12 label on a translucent rounded background, with a right margin
	 * so buttons in a row do not touch.
	 */
	static TextView small(Activity activity, String label, View.OnClickListener click) {
		TextView b = Ui.text(activity, label, 12, Ui.TEXT);
		b.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 6), Ui.dp(activity, 10), Ui.dp(activity, 6));
		b.setBackground(Ui.rounded(activity, 0x40FFFFFF, 8));
		b.setOnClickListener(click);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
		lp.rightMargin = Ui.dp(activity, 6);
		b.setLayoutParams(lp);
		return b;
	}

	private void showKeys(boolean on) {
		keys.setVisibility(on ? View.VISIBLE : View.GONE);
		// The bar is hidden while the keys are up.
		bar.setVisibility(on ? View.GONE : View.VISIBLE);
	}
	private void toggleLog() {
		logBox.setVisibility(logBox.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
	private void togglePads() {
		padsOn = !padsOn;
		// Release every key before the pads change, so hiding a control can
		// never leave one held.
		releaseAll();
		// Hidden pads give the view an empty control list and force pointer handling, the same way
		// applyLayout does.
		if (layout != null) {
			pad.setControls(padsOn ? layout.controls : new ArrayList<>(),
			        padsOn ? layout.pointer : true);
			pad.setStatus(padsOn ? layout.name : "пады спрятаны · тап = мышь");
			pad.redraw();
		}
	}
	/** The player decides whether the finger is a mouse or a camera stick. */
	private void cycleInputMode() {
		// Cycles 0 auto, 1 camera, 2 pointer, then back to 0. In auto, camera mode follows
		// display.locked(), which paintLoop checks again on every frame.
		inputMode = (inputMode + 1) % 3;
		inputToggle.setText(inputMode == 1 ? "⇄  Камера" : inputMode == 2 ? "⇄  Указатель" : "⇄  Авто");
		pad.setForcePointer(inputMode == 2);
		pad.setCameraMode(inputMode == 1 || (inputMode == 0 && display != null && display.locked()));
		refreshHud();
	}

	/**
	 * releaseAll runs before layout is replaced, so held keys are let go through the old layout's
	 * key maps; held is then resized to the new control count.
	 */
	private void applyLayout(String name) {
		releaseAll();
		layout = ExPads.build(name);
		held = new boolean[layout.controls.size()][4];
		// When the pads are hidden the finger is just a pointer: do not hand the
		// view a control at all, or a touch anywhere still reads as a key.
		pad.setControls(padsOn ? layout.controls : new ArrayList<>(), padsOn ? layout.pointer : true);
		pad.setStatus(layout.name);
		pad.redraw();
		// Fill the keyboard panel's list of profiles.
		try {
			// The panel lists every built-in profile, and none is marked as the player's own.
			JSONArray list = new JSONArray();
			for (String nm : ExPads.NAMES) {
				JSONObject o = new JSONObject();
				o.put("name", nm);
				o.put("note", ExPads.note(nm));
				o.put("mine", false);
				list.put(o);
			}
			keys.setProfiles(list, layout.name);
		} catch (Exception unused) { }
	}

	/**
	 * Buttons send only their first mapped key, on press and on release. Sticks send up to four
	 * keys, one per direction, and a released stick lets go of all four.
	 */
	private void control(int index, boolean engaged, int dx, int dy) {
		if (layout == null || index < 0 || index >= layout.controls.size()) return;
		String[] maps = layout.keysOf(index);
		boolean button = "button".equals(layout.controls.get(index).kind);
		if (button) {
			if (maps.length > 0) press(maps[0], engaged);
			return;
		}
		if (!engaged) {
			for (int i = 0; i < 4; i++) hold(index, i, false);
			return;
		}
		// Small drift inside the stick must not become a key; only a deliberate
		// push is sent.
		hold(index, 0, dy < -ExPads.DEAD_ZONE);
		hold(index, 1, dy > ExPads.DEAD_ZONE);
		// Directions 2 and 3 are the horizontal pair. An offset exactly at the dead zone counts as
		// centred, since the comparisons are strict.
		hold(index, 2, dx < -ExPads.DEAD_ZONE);
		hold(index, 3, dx > ExPads.DEAD_ZONE);
	}

	/** Turn one direction on or off, and only send the key when that changes. */
	private void hold(int control, int direction, boolean down) {
		// Directions the control has no key for, and controls outside held, are skipped. An
		// unchanged state returns early, so a stick held still sends no repeated key events.
		String[] maps = layout.keysOf(control);
		if (direction >= maps.length) return;
		if (control >= held.length || held[control][direction] == down) return;
		held[control][direction] = down;
		// A null or empty map still records the new state but sends nothing.
		if (maps[direction] != null && !maps[direction].isEmpty()) press(maps[direction], down);
	}

	/**
	 * Goes through hold, so each held key gets one release and the held table ends all false.
	 */
	private void releaseAll() {
		for (int c = 0; c < held.length; c++)
			for (int d = 0; d < held[c].length; d++) if (held[c][d]) hold(c, d, false);
	}

	/** Send one key. Mouse buttons and the wheel are told apart from keys. */
	private void press(String key, boolean down) {
		// Keys pressed before a display exists are dropped, not queued.
		if (display == null || key == null) return;
		switch (key) {
			// The three mouse names map to button codes for pointerButton, and pointer uses the
			// same left code for taps.
			case "MOUSE_L": display.pointerButton(272, down); return;
			case "MOUSE_R": display.pointerButton(273, down); return;
			case "MOUSE_M": display.pointerButton(274, down); return;
			// The wheel sends a single step on press only; the release is ignored.
			case "WHEEL_UP":
			case "WHEEL_DOWN":
				if (down) display.wheel("WHEEL_UP".equals(key));
				return;
			default:
				// Any other name goes to the display as a key, unchanged.
				display.key(key, down);
		}
	}

	/** Finger to mouse. The position comes in thousandths of the screen and is
	 *  scaled to the resolution the game is running at. */
	private void pointer(int x, int y, int action) {
		// Example: a touch at x 500, y 250 becomes 400, 112 at 800 by 450, or 320, 90 for a Unity
		// game at 640 by 360, with integer division rounding down.
		if (display == null) return;
		int gx = x * ExActivity.gameWidth(recipe) / 1000;
		int gy = y * ExActivity.gameHeight(recipe) / 1000;
		display.pointerMove(gx, gy);
		// Action 1 presses the left button, action 2 lets it go.
		if (action == 1) display.pointerButton(272, true);
		else if (action == 2) display.pointerButton(272, false);
	}

	// ------------------------------------------------------------------ start

	/** What we read from ex.json, or dustorex.json when there is no ex.json. */
	private void read() {
		// Defaults are the folder name as the title and no exe; they stay when neither file can be
		// parsed.
		name = folder == null ? "Игра" : folder.getName();
		exe = "";
		if (folder == null) return;
		JSONObject meta = readJson(new File(folder, "ex.json"));
		if (meta == null) meta = readJson(new File(folder, "dustorex.json"));
		if (meta == null) return;                 // defaults stand
		name = meta.optString("title", name);
		exe = meta.optString("exe", "");

		// The real recipe when there is one. Older games hold their corrections
		// in a bare env object instead.
		JSONObject recipeJson = meta.optJSONObject("recipe");
		if (recipeJson != null) {
			recipe = ExRecipe.fromJson(recipeJson);
			// The recipe's exe is used only when the metadata itself names none.
			if (exe.isEmpty() && recipe.exe != null) exe = recipe.exe;
		} else {
			legacyEnv = meta.optJSONObject("env");
			// In the older form the engine name only picks a control profile, and the env object
			// is kept for settings to merge in.
			recipe = new ExRecipe();
			recipe.profile = ExPads.suggest(meta.optString("engine", null));
			recipe.exe = exe;
			// A stand-in, not a read recipe: the launch rebuilds it from the folder.
			recipe.version = 0;
		}
	}

	/**
	 * Reads the file with a buffer of its length, at least one byte, and parses it. A missing
	 * file, a read error or bad JSON all give null, which read treats as absent.
	 */
	private static JSONObject readJson(File file) {
		try (FileInputStream in = new FileInputStream(file)) {
			byte[] data = new byte[Math.max(1, (int) file.length())];
			int read = in.read(data);
			return new JSONObject(new String(data, 0, Math.max(0, read), StandardCharsets.UTF_8));
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Ignored while a launch is in progress. When ExMemory advises against launching, cancelling
	 * or backing out closes the screen, and the other button launches anyway.
	 */
	private void start() {
		if (busy) return;
		if (ExMemory.warnBeforeLaunch(this)) {
			Ex.log(this, "Предупреждение перед запуском: " + ExMemory.snapshot(this, ExMemory.read()));
			new AlertDialog.Builder(this)
			        .setTitle("Недостаточно свободной памяти")
			        .setMessage("Запуск Windows-игры сейчас может закрыть VPN, антивирус и другие фоновые приложения. Освободите память или выберите менее требовательную игру.")
			        .setPositiveButton("Отмена", (d, i) -> finish())
			        .setNegativeButton("Запустить всё равно", (d, i) -> startUnchecked())
			        .setOnCancelListener(d -> finish())
			        .show();
			return;
		}
		startUnchecked();
	}

	/**
	 * Polls memory every 250 ms while this session is held. A full snapshot goes to the log every
	 * 5 seconds, the first one at once.
	 */
	private void watchMemory() {
		int generation = memoryGuardGeneration.incrementAndGet();
		new Thread(() -> {
			int low = 0;
			long lastFullLog = 0;
			while (sessionHeld && !stopping && generation == memoryGuardGeneration.get()) {
				long[] memory = ExMemory.read();
				long now = SystemClock.elapsedRealtime();
				if (lastFullLog == 0 || now - lastFullLog >= 5_000) {
					Ex.log(this, new Date() + " " +
					        ExMemory.snapshot(this, memory) + ", gameFPS=" + gameFps + ", screenFPS=" + fps);
					lastFullLog = now;
				}
				// Any good reading resets the counter, so only 8 low readings in a row, about 2
				// seconds, stop the game.
				if (ExMemory.lowRam(memory)) low++; else low = 0;
				// The session conditions are checked again so that a watcher from an ended session
				// cannot stop a newer one.
				if (low >= 8 && sessionHeld && !stopping && generation == memoryGuardGeneration.get()) {
					Ex.log(this, "Критическая память после 2 секунд: " +
					        ExMemory.snapshot(this, memory));
					state("eX остановил игру после устойчивой нехватки памяти. Проверьте VPN и антивирус.");
					// stopping is set before destroy so watch sees it and does not post its own
					// closing message.
					stopping = true;
					if (game != null) game.destroy();
					Ex.stopOwnChildren();
					shutdown(null);
					return;
				}
				// An interrupted sleep ends the watcher.
				try { Thread.sleep(250); } catch (InterruptedException ignored) { return; }
			}
		}, "ex-memory").start();
	}

	/**
	 * Runs the session wait and the whole launch on the ex-game thread, keeping the UI thread
	 * free.
	 */
	private void startUnchecked() {
		if (busy) return;
		busy = true;
		stopping = false;
		worker = new Thread(() -> {
			try {
				// Waits up to 30 seconds for another session to end, retrying every 300 ms;
				// stopping during the wait ends it.
				long deadline = android.os.SystemClock.uptimeMillis() + 30_000;
				if (ExSession.busy()) state("Ждём завершения предыдущего сеанса eX…");
				while (!stopping && !ExSession.acquire(this)) {
					if (android.os.SystemClock.uptimeMillis() >= deadline) {
						state("Закройте другую игру eX и повторите запуск.");
						busy = false;
						return;
					}
					Thread.sleep(300);
				}
				// When stopping ended the wait, the session is released and nothing starts.
				if (stopping) {
					ExSession.release(this);
					busy = false;
					return;
				}
				// sessionHeld must be set before watchMemory, whose loop runs only while it is
				// true.
				sessionHeld = true;
				watchMemory();
				work();
			} catch (Exception e) {
				state("Не удалось запустить игру: " + e.getMessage());
				busy = false;
			} finally {
				// Once watch owns the game, it does the cleanup; otherwise any early return or
				// error in work releases the session here.
				if (!watching) cleanupSession();
			}
		}, "ex-game");
		worker.start();
	}

	/** A build outside the app's own storage is copied inside before Wine runs it. */
	private File internal(File sourceExe) {
		// Builds already under the app's files directory run in place. runFolder is set either
		// way, and work uses it as the root for all later paths.
		File internalGames = Ex.localGames(this);
		if (folder.getAbsolutePath().startsWith(getFilesDir().getAbsolutePath())) {
			runFolder = folder;
			return sourceExe;
		}
		File copy = new File(internalGames, folder.getName());
		// Path of the exe relative to the folder: folder /a/G with exe /a/G/bin/g.exe gives
		// bin/g.exe, which is reused under the copy.
		String relative = sourceExe.getAbsolutePath().substring(folder.getAbsolutePath().length() + 1);
		state("Переносим сборку внутрь телефона…");
		// A failed copy returns null, which work reports as a lack of space.
		if (!copyTree(folder, copy)) return null;
		runFolder = copy;
		say("сборка перенесена внутрь: " + copy.getAbsolutePath());
		return new File(copy, relative);
	}

	/**
	 * Recursive copy that skips files already present with the same length, so a later launch
	 * copies only files whose size differs. The first failure stops the copy and returns false,
	 * and files already written stay.
	 */
	private boolean copyTree(File source, File target) {
		if (!target.exists() && !target.mkdirs()) return false;
		File[] children = source.listFiles();
		// listFiles gives null for an unreadable or non-directory source, which counts as failure.
		if (children == null) return false;
		for (File child : children) {
			File next = new File(target, child.getName());
			if (child.isDirectory()) {
				if (!copyTree(child, next)) return false;
				continue;
			}
			if (next.exists() && next.length() == child.length()) continue;
			try (InputStream in = new FileInputStream(child);
			     OutputStream out = new FileOutputStream(next)) {
				byte[] buffer = new byte[64 * 1024];
				for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
			} catch (Exception e) {
				say("не скопировалось: " + child.getName() + " — " + e);
				return false;
			}
		}
		return true;
	}

	/** Start the screen before Wine runs, so whatever it draws has somewhere to go. */
	private String openScreen() {
		// Reset so the new display can announce its first picture.
		pictureNoticeQueued = false;
		// The display's change callback sets dirty and wakes paintLoop; the size comes from
		// gameWidth and gameHeight for the current recipe.
		display = new ExDisplay(Ex.runDir(this), gameWidth(recipe), gameHeight(recipe), new ExDisplay.Watcher() {
			@Override public void say(String text) { ExActivity.this.say(text); }
			@Override public void changed() {
				dirty = true;
				synchronized (frameSignal) { frameSignal.notify(); }
			}
		});
		String error = display.start();
		// On failure display stays null, so input and painting ignore it.
		if (error != null) { display = null; return error; }
		// painting must be true before the thread starts, or paintLoop would exit at once.
		painting = true;
		painter = new Thread(this::paintLoop, "ex-paint");
		painter.start();
		return null;
	}

	/**
	 * Put the game on the surface. Waits until told something changed, and
	 * draws at most one frame every 16 ms.
	 */
	private void paintLoop() {
		long lastFrameStarted = 0;
		while (painting) {
			// With no change the loop waits on frameSignal, at most a second at a time, so it
			// notices painting turning false.
			if (!dirty) {
				try {
					synchronized (frameSignal) {
						// Check inside the lock so a change is not missed.
						if (!dirty && painting) frameSignal.wait(1000);
					}
				}
				catch (InterruptedException e) { return; }
				continue;
			}
			// Cleared before composing, so a change during the draw sets it again and leads to
			// another frame.
			dirty = false;
			// Frames that arrive faster than this replace each other silently.
			long wait = 16 - (SystemClock.uptimeMillis() - lastFrameStarted);
			// Example: if the last frame began 10 ms ago, the loop sleeps 6 ms; after 20 ms it
			// draws at once, which keeps the screen near 60 frames a second at most.
			if (wait > 0) {
				try { Thread.sleep(wait); }
				catch (InterruptedException e) { return; }
			}
			lastFrameStarted = SystemClock.uptimeMillis();
			try {
				// Read once into a local because display is assigned from other threads.
				ExDisplay d = display;
				if (d == null) continue;
				pad.setCameraMode(inputMode == 1 || (inputMode == 0 && d.locked()));

				pad.showFrame(d.compose());
				countFrame();
				// Posts pictureArrived once, after the display first reports a picture.
				if (!pictureNoticeQueued && d.hasPicture()) {
					pictureNoticeQueued = true;
					ui.post(this::pictureArrived);
				}
			} catch (Exception ignored) {
				// A failed frame must not kill the loop that will paint the next one.
			}
		}
	}

	/**
	 * Example: 61 frames over 1016 ms give fps 60; if the game's counter grew by 30 in that time,
	 * gameFps is 29.
	 */
	private void countFrame() {
		long now = SystemClock.uptimeMillis();
		if (secondStarted == 0) secondStarted = now;
		framesThisSecond++;
		if (now - secondStarted >= 1000) {
			long elapsed = now - secondStarted;
			fps = (int) (framesThisSecond * 1000L / elapsed);
			framesThisSecond = 0;
			ExDisplay d = display;
			int current = d == null ? 0 : d.gameFrames();
			// A counter that went backwards counts as zero rather than a negative rate.
			gameFps = (int) (Math.max(0, current - gameFramesAtSecond) * 1000L / elapsed);
			gameFramesAtSecond = current;
			secondStarted = now;
			ui.post(this::refreshHud);
		}
	}

	/** Name what is doing the drawing, how fast, and what the finger does. */
	private void refreshHud() {
		String gpu = Ex.gpuReady(this) ? Ex.gpuName(this) : "программная графика";
		// Shows the chosen input mode, or in auto the one display.locked() selects right now.
		String mode = inputMode == 1 ? "камера" : inputMode == 2 ? "указатель"
		        : display != null && display.locked() ? "авто: камера" : "авто: указатель";
		hud.setText("eX · " + gpu + " · игра " + gameFps +
		        " · экран " + fps + " к/с · " + mode);
	}

	/** Prepare the system and the build, open the screen and launch the game. */
	private void work() {
		say("папка: " + folder.getAbsolutePath());

		// The one-time system build is skipped once Ex.stage reports STAGE_DXVK or later.
		int step = Ex.stage(this);
		if (step < Ex.STAGE_DXVK) {
			state("Готовим основу ARM64 eX — это делается один раз.");
			say("система собрана до шага " + step + " из 5");
			String foundationError = ExBuild.nativeFoundation(this, this::say);
			if (foundationError != null) {
				state("Система не собралась: " + foundationError);
				busy = false;
				return;
			}
		}
		say(Ex.describe(this));
		ui.post(this::refreshHud);

		// The exe named in the metadata is tried first; if it is missing, ExRecipe.findExe
		// searches the folder.
		File target = exe == null || exe.isEmpty() ? null : new File(folder, exe);
		if (target == null || !target.exists()) {
			String found = ExRecipe.findExe(folder);
			target = found == null ? null : new File(folder, found);
		}
		if (target == null) {
			state("В сборке не нашлось, что запускать.");
			busy = false;
			return;
		}
		say("что за файл: " + Ex.kindOf(target) + ", " + target.length() / (1024 * 1024) + " МБ");
		File internalTarget = internal(target);
		if (internalTarget == null) {
			state("Сборку не удалось перенести внутрь телефона: не хватает места?");
			busy = false;
			return;
		}
		// From here on, paths are taken relative to runFolder, which may be the internal copy.
		File internalRoot = runFolder;
		// A missing or old recipe is rebuilt from the copied build and saved.
		if (recipe == null || recipe.version < 2) {
			state("Обновляем настройки совместимости…");
			// The recipe is read from the copy with the exe path relative to it and saved with the
			// game. The layout is then picked again on the UI thread, since the profile may have
			// changed.
			recipe = ExRecipe.read(internalRoot, internalTarget.getAbsolutePath()
			        .substring(internalRoot.getAbsolutePath().length() + 1));
			ExGame saved = ExGame.load(internalRoot);
			saved.recipe = recipe;
			saved.save();
			ui.post(() -> applyLayout(preferredLayout()));
			say("Настройки обновлены: " + recipe.engine + " · " + recipe.api);
		}
		// A recipe that cannot run stops the launch, with its expect text as the message.
		if (!recipe.canRun()) {
			state(recipe.expect);
			busy = false;
			return;
		}

		state("Готовим сборку к запуску…");
		ExPe.prepare(internalRoot, this::say);
		// Make sure the display parts are installed.
		String partsMessage = ExBuild.ensureDisplayParts(this, this::say);
		if (partsMessage != null) {
			state(partsMessage);
			busy = false;
			return;
		}
		// Each stopping check ends the launch before the next long step.
		if (stopping) {
			busy = false;
			return;
		}

		state("Открываем экран eX…");
		String screenMessage = openScreen();
		if (screenMessage != null) {
			state("Экран не открылся: " + screenMessage);
			busy = false;
			return;
		}
		if (stopping) {
			busy = false;
			return;
		}

		state("Готовим экономный ARM64 Wine…");
		// nativeWine decides the command builder, the environment, and how cleanupSession stops
		// Wine.
		String nativeMessage = ExNative.prepare(this, this::say);
		nativeWine = nativeMessage == null;
		if (!nativeWine) {
			say("ARM64 Wine пока недоступен: " + nativeMessage + ". Используем прежнюю среду.");
			String fallbackError = ExBuild.installLogged(this, this::say);
			if (fallbackError != null) {
				state("Запасная среда не собралась: " + fallbackError);
				busy = false;
				return;
			}
			// Only the fallback path undoes the desktop setting, and only when its marker file
			// exists.
			restoreDesktop();
		} else {
			Ex.state(this, "ready " + Ex.describe(this));
		}
		if (stopping) {
			busy = false;
			return;
		}

		state("Запускаем игру. Первый запуск долгий: код переводится на ходу.");
		// Reset again so the picture notice waits for this launch.
		pictureNoticeQueued = false;
		audio = new ExAudio(this);
		String audioProblem = audio.start();
		if (audioProblem != null) say(audioProblem);
		// Inside the runtime the game is addressed under /games-local/ plus the folder name, and
		// the exe path uses forward slashes.
		String inside = "/games-local/" + internalRoot.getName();
		String insideExe = internalTarget.getAbsolutePath()
		        .substring(internalRoot.getAbsolutePath().length() + 1).replace('\\', '/');
		int width = ExActivity.gameWidth(recipe);
		int height = ExActivity.gameHeight(recipe);
		List<String> args = recipe == null ? null : recipe.launchArgs(width, height);
		String line = nativeWine
		        ? ExNative.gameCommand(inside, insideExe, args, width, height)
		        : Ex.gameCommand(inside, insideExe, args, width, height);
		say("Среда запуска: " + (nativeWine ? "Hangover ARM64" : "Box64 Wine") +
		        "; игра: " + insideExe + "; разрешение: " + width + "x" + height);
		Ex.log(this, "Перед запуском: " + ExMemory.snapshot(this, ExMemory.read()));
		// The environment is the recipe's env overlaid by any legacy env, then passed through
		// ExNative.environment on the native path.
		try { Map<String, String> launchEnv = settings();
			if (nativeWine) launchEnv = ExNative.environment(recipe, launchEnv);
			game = Ex.launch(this, new String[] {"/bin/bash", "-c", line}, launchEnv); }
		catch (Exception e) {
			state("Игру не удалось запустить: " + e.getMessage());
			busy = false;
			return;
		}
		// The task icon and title are set on the UI thread.
		ui.post(this::describeTask);
		// watching is set before the watcher starts and before work returns, so the worker's
		// finally leaves cleanup to watch.
		watching = true;
		new Thread(this::watch, "ex-out").start();
	}

	/**
	 * Set by work once it knows which Wine runs the game, and read by cleanupSession.
	 */
	private boolean nativeWine;

	/**
	 * Writes a .reg file with a UTF-16LE byte order mark (0xFF 0xFE) that deletes the Desktop and
	 * Default values under Wine's Explorer keys. It imports the file silently through regedit
	 * under a 30 second timeout, then stops wineserver and any remaining child processes.
	 */
	private void restoreDesktop() {
		File marker = new File(Ex.rootfs(this), ".ex-desktop-800x450");
		if (!marker.isFile()) return;
		state("Восстанавливаем настройки Wine…");
		File file = new File(Ex.runDir(this), "desktop.reg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(0xFF);
			out.write(0xFE);
			String text = "Windows Registry Editor Version 5.00\r\n\r\n"
			        + "[HKEY_CURRENT_USER\\Software\\Wine\\Explorer]\r\n"
			        + "\"Desktop\"=-\r\n\r\n"
			        + "[HKEY_CURRENT_USER\\Software\\Wine\\Explorer\\Desktops]\r\n"
			        + "\"Default\"=-\r\n";
			out.write(text.getBytes(StandardCharsets.UTF_16LE));
		} catch (Exception e) {
			say("Не удалось восстановить настройки Wine: " + e.getMessage());
			return;
		}
		String imported = Ex.run(this, new String[] {
		        "/usr/bin/timeout", "--kill-after=3", "30", "/opt/wine/bin/wine",
		        "regedit", "/S", "/run/ex/desktop.reg"
		}, false, null);
		// Output containing either marker counts as failure; the marker file is then kept, so the
		// next fallback launch tries again.
		if (imported.contains("EX_EXIT_CODE") || imported.contains("EX_EXEC_FAILED")) {
			say("Восстановление Wine не завершилось: " + Ex.clean(imported));
			return;
		}
		Ex.run(this, new String[] {
		        "/usr/bin/timeout", "--kill-after=2", "10", "/opt/wine/bin/wineserver", "-k"
		}, false, null);
		Ex.stopOwnChildren();
		// Deleting the marker makes later launches skip this step.
		if (!marker.delete()) say("Не удалось снять временную настройку Wine.");
	}

	/**
	 * Legacy env values are written after the recipe's, so they win for keys that both define.
	 */
	private Map<String, String> settings() {
		Map<String, String> result = new HashMap<>();
		if (recipe != null) result.putAll(recipe.env);
		if (legacyEnv != null) {
			Iterator<String> it = legacyEnv.keys();
			while (it.hasNext()) {
				String key = it.next();
				result.put(key, legacyEnv.optString(key, ""));
			}
		}
		return result;
	}

	/**
	 * Uses icon.png from the game folder when present; any failure leaves the task description as
	 * it was.
	 */
	private void describeTask() {
		try {
			File icon = new File(folder, "icon.png");
			Bitmap bitmap = icon.exists() ? BitmapFactory.decodeFile(icon.getAbsolutePath()) : null;
			setTaskDescription(new ActivityManager.TaskDescription(name, bitmap));
		} catch (Exception ignored) { }
	}

	/**
	 * Streams the game's output into the log in chunks until the stream ends or fails, then winds
	 * the session down.
	 */
	private void watch() {
		try (InputStream in = game.getInputStream()) {
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) > 0; ) {
				say(new String(buffer, 0, read, StandardCharsets.UTF_8).trim());
			}
		} catch (Exception ignored) { }

		// played is taken before cleanup stops the display. No game frames means the game closed
		// without a picture, and the log is opened for the player.
		boolean played = display != null && display.gameFrames() > 0;
		if (audio != null) audio.stop();
		cleanupSession();
		watching = false;
		busy = false;
		// A close started from this side shows no exit message.
		if (stopping) return;
		ui.post(() -> {
			if (played) {
				state("Игра закрылась.");
			} else {
				state("Игра закрылась, не показав картинки. Откройте журнал — там сказано, на чём встало.");
				logBox.setVisibility(View.VISIBLE);
			}
		});
	}

	/** Hide the status once the game has shown a picture, and log its window title. */
	private void pictureArrived() {
		// A stale notice resets the flag so the paint loop can post again.
		if (display == null || !display.hasPicture()) {
			pictureNoticeQueued = false;
			return;
		}
		// The status is hidden and the window title logged only while the status is showing.
		if (status.getVisibility() == View.VISIBLE) {
			status.setVisibility(View.GONE);
			String title = display.title();
			if (title != null && !title.isEmpty()) say("окно игры: " + title);
		}
	}

	// --------------------------------------------------------------- plumbing

	private void state(String message) {
		ui.post(() -> { status.setVisibility(View.VISIBLE); status.setText(message); });
		say(message);
	}

	private void say(String line) {
		// Blank lines are dropped. The log view keeps only the last 24,000 characters, cutting
		// from the front.
		if (line == null || line.trim().isEmpty()) return;
		final String clean = line.trim();
		Ex.log(this, clean);
		ui.post(() -> {
			String next = log.getText().toString();
			next = next.isEmpty() ? clean : next + "\n" + clean;
			if (next.length() > 24_000) next = next.substring(next.length() - 24_000);
			log.setText(next);
		});
	}

	@Override protected void onDestroy() {
		// stopping is set first so watch and the memory guard neither report nor act, and
		// releaseAll sends key-ups while the display is still open.
		stopping = true;
		if (audio != null) audio.stop();
		painting = false;
		// Let go of everything we pressed. A key left held outlives the game.
		releaseAll();
		if (game != null) game.destroy();
		// Cleanup runs on a separate thread after the worker ends, so onDestroy does not wait for
		// it.
		shutdown(null);
		super.onDestroy();
	}

	/** Profile order: a saved choice, then the recipe, then mouse and keyboard. */
	private String preferredLayout() {
		// Example: with no saved choice, a recipe's profile is used; with no recipe, mouse and
		// keyboard.
		String fallback = recipe == null
		        ? "Мышь и клавиатура" : recipe.profile;
		if (folder == null) return fallback;
		return getSharedPreferences("ex-controls", MODE_PRIVATE)
		        .getString(folder.getAbsolutePath(), fallback);
	}

	/**
	 * Synchronized and guarded by sessionHeld, so calls from the worker, watcher, memory guard and
	 * shutdown do the work once per held session. Bumping the generation ends the memory watcher.
	 */
	private synchronized void cleanupSession() {
		if (!sessionHeld) return;
		sessionHeld = false;
		memoryGuardGeneration.incrementAndGet();
		// Destroying the Java handle is not enough: Wine and the remaining eX
		// processes are stopped as well.
		if (game != null) game.destroy();
		if (audio != null) audio.stop();
		String stopped;
		// The native Wine has its own stop, while the fallback kills wineserver under a 10 second
		// timeout.
		if (nativeWine) {
			ExNative.stop(this);
			stopped = "";
		} else {
			stopped = Ex.run(this, new String[] {
			        "/usr/bin/timeout", "--kill-after=2", "10", "/opt/wine/bin/wineserver", "-k"}, false, null);
		}
		if (stopped.contains("EX_EXIT_CODE") || stopped.contains("EX_EXEC_FAILED")) {
			Ex.log(this, "Wine stop: " + stopped.trim());
		}
		int orphaned = Ex.stopOwnChildren();
		if (orphaned > 0) Ex.log(this, "Закрыты оставшиеся процессы eX: " + orphaned);
		painting = false;
		if (display != null) display.stop();
		// The release comes last, after the processes and the display are stopped.
		ExSession.release(this);
	}

	/** Stop the game, wait for the worker, clean up the session and then run
	 *  after on the UI thread. */
	private void shutdown(Runnable after) {
		// game.destroy runs right away, and the wait for the worker happens on ex-cleanup so the
		// caller's thread is not blocked.
		stopping = true;
		if (game != null) game.destroy();
		new Thread(() -> {
			try { if (worker != null) worker.join(); }
			catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
			cleanupSession();
			if (after != null) ui.post(after);
		}, "ex-cleanup").start();
	}

	/** The same game starts again when idle; another game replaces this activity. */
	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// With the same game id and folder, the game is launched again only when nothing is
		// running or watched. Any difference shuts this session down first, then finishes and
		// opens a copy of the new intent.
		if (Objects.equals(intent.getStringExtra(EXTRA_GAME),
		        getIntent().getStringExtra(EXTRA_GAME))
		        && Objects.equals(intent.getStringExtra(EXTRA_FOLDER),
		        getIntent().getStringExtra(EXTRA_FOLDER))) {
			if (!busy && !watching) start();
			return;
		}
		Intent next = new Intent(intent);
		shutdown(() -> {
			finish();
			startActivity(next);
		});
	}

	@Override public void onWindowFocusChanged(boolean focused) {
		super.onWindowFocusChanged(focused);
		if (focused) immersive(this);
	}
}
