/*
 * Shows a sign-in dialog with login and password fields and posts them as JSON to the login
 * endpoint through Api. When the reply carries a token, it saves the token with Account, closes
 * the dialog and runs the caller's follow-up. Every problem (an empty field, a refusal, no answer)
 * is written into the same note line below the fields in the danger colour. The dialog stays open
 * for another try.
 */
package ru.brasanex.launcher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Вход в renvoZa: логин и пароль. Отказ или пустое поле сообщаются здесь же,
 * и окно остаётся открытым, пока вход не удастся или его не закроют.
 */
final class AccountSheet {
    private final MainActivity activity;
    private final Account account;

    AccountSheet(MainActivity activity, Account account) {
        this.activity = activity;
        this.account = account;
    }

    /**
     * afterSignIn may be null. It runs on the main thread, after the token is saved and the dialog
     * dismissed, and only when sign-in succeeds.
     */
    void show(Runnable afterSignIn) {
        LinearLayout column = Ui.column(activity);
        int pad = Ui.dp(activity, 20);
        column.setPadding(pad, Ui.dp(activity, 8), pad, 0);
        EditText login = new EditText(activity);
        login.setHint("Логин или почта");
        login.setSingleLine(true);
        login.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        column.addView(login);
        EditText password = new EditText(activity);
        password.setHint("Пароль");
        password.setSingleLine(true);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        column.addView(password);
        TextView note = Ui.paragraph(activity,
                "Игры аккаунта появятся рядом с играми компьютера.", 13, Ui.DIM);
        note.setPadding(0, Ui.dp(activity, 8), 0, 0);
        column.addView(note);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Вход в renvoZa")
                .setView(column)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Войти", null)
                .show();
        // The button's own listener is replaced so that a refusal does not close the sheet.
        TextView enter = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        enter.setOnClickListener(view -> {
            // The login is trimmed; the password is sent exactly as typed.
            String name = login.getText().toString().trim();
            String secret = password.getText().toString();
            if (name.isEmpty() || secret.isEmpty()) {
                // With both fields empty, the login message is shown.
                say(note, name.isEmpty() ? "Введите логин." : "Введите пароль.");
                return;
            }
            JSONObject body = new JSONObject();
            try {
                body.put("login", name);
                body.put("password", secret);
            } catch (Exception ignored) { }
            // Disabled while the request runs, so a second tap does not send a second sign-in.
            enter.setEnabled(false);
            note.setTextColor(Ui.DIM);
            note.setText("Входим…");
            // The callback runs on the main thread, so the views are touched directly. The button
            // is re-enabled first, so every outcome allows another tap.
            Api.post("/api/login", body, reply -> {
                enter.setEnabled(true);
                JSONObject answer = reply.object();
                // A missing or empty token counts as a refusal even with a 2xx code.
                String token = answer == null ? "" : answer.optString("token", "");
                if (!reply.ok() || token.isEmpty()) {
                    // No body at all means the server was not reached.
                    say(note, answer == null ? "Сервер renvoZa не отвечает. Проверьте интернет."
                            : answer.optString("error", "renvoZa не пустил с этим логином и паролем."));
                    return;
                }
                // The server's name is preferred; the typed login stands in when the reply has
                // none.
                account.save(token, answer.optString("name", name));
                dialog.dismiss();
                if (afterSignIn != null) afterSignIn.run();
            });
        });
    }

    /**
     * Used for errors only; progress text is set directly in the dim colour.
     */
    private static void say(TextView note, String text) {
        note.setTextColor(Ui.DANGER);
        note.setText(text);
    }
}
