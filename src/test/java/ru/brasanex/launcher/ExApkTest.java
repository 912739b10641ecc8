/*
 * A Robolectric test that a prepared game gets a trial-run line from ExProbe and its own signed
 * APK from ExApk. It saves a game folder, runs the probe under a held ExSession, and builds the
 * APK. It then checks the APK's signatures with apksig, the strings of its binary manifest, the
 * copied icon and the stub's dex. Last, it checks the intent route to ExActivity and that a
 * rebuild keeps the signing certificate.
 */
package ru.brasanex.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.android.apksig.ApkVerifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExApkTest {
    @Test public void preparedGameGetsItsOwnApkAndAProbeLine() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The id is made from the title and the archive name. The folder under ExGame.root is
        // created before load, so load finds it.
        String id = ExGame.idFor("Tiny Quest", "tiny.zip");
        File folder = new File(ExGame.root(app), id);
        folder.mkdirs();
        ExGame game = ExGame.load(folder);
        game.title = "Крошечный квест";
        game.recipe = new ExRecipe();
        game.recipe.exe = "tiny.exe";
        game.state = "prepared";
        game.save();
        // The project's launcher icon serves as the game icon, so the APK's copy can be compared
        // with it byte for byte.
        byte[] icon = Files.readAllBytes(Paths.get("res/mipmap/ic_launcher.png"));
        Files.write(new File(folder, "icon.png").toPath(), icon);
        // Reloaded by id, so the rest of the test uses what save wrote rather than the object held
        // in memory.
        game = ExGame.load(app, id);

        // The trial run: the display can't open its socket under Robolectric, and the line says so.
        Object owner = new Object();
        // The probe is handed the same owner that holds ExSession. The session is released right
        // after the probe.
        ExSession.acquire(owner);
        String probe = ExProbe.run(app, game, line -> { }, owner);
        ExSession.release(owner);
        assertTrue(probe, probe.startsWith("не запущена: ") && probe.contains("экран"));

        File apk = ExApk.build(app, game);
        // Checked from Android 5 on, so the v1 signature is verified too (from 7 on only v2 counts).
        ApkVerifier.Result verified = new ApkVerifier.Builder(apk).setMinCheckedPlatformVersion(21).build().verify();
        assertTrue(verified.getAllErrors().toString(), verified.isVerified()
                && verified.isVerifiedUsingV1Scheme() && verified.isVerifiedUsingV2Scheme());
        try (ZipFile zip = new ZipFile(apk)) {
            // ExAxml.strings reads the string pool of the binary manifest. It must hold the game's
            // package, title and id, and none of the template placeholders.
            List<String> strings = ExAxml.strings(read(zip.getInputStream(zip.getEntry("AndroidManifest.xml"))));
            assertTrue(strings.toString(), strings.contains(ExApk.packageFor(game))
                    && strings.contains("Крошечный квест") && strings.contains(id)
                    && !strings.contains(ExApk.PLACEHOLDER_PACKAGE) && !strings.contains(ExApk.PLACEHOLDER_GAME));
            assertArrayEquals(icon, read(zip.getInputStream(zip.getEntry("res/drawable/icon.png"))));
            // The stub's code names the action and the meta-data key it reads the id from.
            String dex = new String(read(zip.getInputStream(zip.getEntry("classes.dex"))), StandardCharsets.ISO_8859_1);
            assertTrue(dex.contains(ExActivity.ACTION_PLAY) && dex.contains("ru.brasanex.game"));
        }
        // What the stub sends reaches ExActivity through this app's intent filter.
        Intent play = new Intent(ExActivity.ACTION_PLAY).setPackage(app.getPackageName())
                .putExtra(ExActivity.EXTRA_GAME, id);
        // The intent is resolved against this app's manifest and must land on ExActivity.
        ResolveInfo target = app.getPackageManager().resolveActivity(play, 0);
        assertEquals(ExActivity.class.getName(), target.activityInfo.name);
        // The key is made once and kept: a second build signs with the same certificate.
        byte[] cert = verified.getSignerCertificates().get(0).getEncoded();
        ApkVerifier.Result again = new ApkVerifier.Builder(ExApk.build(app, game)).build().verify();
        assertArrayEquals(cert, again.getSignerCertificates().get(0).getEncoded());
    }


    /**
     * Reads the stream to its end and closes it, even when reading fails.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            input.transferTo(out);
            return out.toByteArray();
        }
    }
}
