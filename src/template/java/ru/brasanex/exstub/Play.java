/*
 * Runs as the only screen of a generated per-game APK. It reads the game id from its own manifest
 * meta-data, asks the launcher package to play that game, and closes at once.
 */
package ru.brasanex.exstub;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

/** A game's own launcher: hands the game's id to BrasanexX's game screen and closes. */
public final class Play extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The try covers two failures. A missing meta-data bundle throws, and startActivity throws
        // when no installed app in that package takes the action. Both end in the toast.
        try {
            // The id is the meta-data value that ExApk.build wrote into this APK's manifest.
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(),
                    PackageManager.GET_META_DATA);
            String game = info.metaData.getString("ru.brasanex.game");
            // ExActivity.ACTION_PLAY and ExActivity.EXTRA_GAME.
            startActivity(new Intent("ru.renvoza.ex.PLAY")
                    .setPackage("ru.brasanex.launcher")
                    .putExtra("game", game));
        } catch (Exception e) {
            Toast.makeText(this, "Для запуска нужен BrasanexX", Toast.LENGTH_LONG).show();
        }
        // finish runs on both paths, so the stub never stays on screen.
        finish();
    }
}
