/*
 * Produces a per-game installable APK from a template bundled in assets. It copies the template to
 * the cache, rewrites the manifest's placeholder strings with the game's package, label and id,
 * and swaps in the game's icon.png when its folder has one. It then signs the result with a key
 * generated once per install. The temporary copies in the cache are deleted whatever happens, and
 * the signed APK is left as game.apk in the game's folder. Because the key persists, later
 * rebuilds of the same game carry the same signer, which the system requires to install an update
 * over the earlier package.
 */
package ru.brasanex.launcher;

import android.content.Context;

import com.android.apksig.ApkSigner;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * A game's own small APK: its one activity starts ExActivity through ExActivity.ACTION_PLAY with
 * the game's id. The template is built by Maven from src/template and lies in this app's assets.
 */
final class ExApk {
    /** The template in the app's assets, and the placeholders of its binary manifest. */
    static final String TEMPLATE = "ex/template.apk";
    static final String PLACEHOLDER_PACKAGE = "ru.brasanex.exstub.placeholder_package";
    static final String PLACEHOLDER_LABEL = "EX_PLACEHOLDER_LABEL";
    static final String PLACEHOLDER_GAME = "EX_PLACEHOLDER_GAME_ID";
    private static final String ICON = "res/drawable/icon.png";

    /** Builds and signs the game's APK as game.apk in its folder. */
    static File build(Context context, ExGame game) throws Exception {
        // The game must already be prepared, since folderOf only finds folders that hold ex.json.
        File folder = ExGame.folderOf(context, game.id);
        if (folder == null) throw new IOException("папка игры не найдена");
        // The template is copied out of assets because ZipFile needs a real file for random
        // access.
        File template = new File(context.getCacheDir(), "ex-template.apk");
        File unsigned = new File(context.getCacheDir(), "ex-unsigned.apk");
        File out = new File(folder, "game.apk");
        try {
            try (InputStream in = context.getAssets().open(TEMPLATE);
                 OutputStream o = new FileOutputStream(template)) { copy(in, o); }
            Map<String, String> strings = new HashMap<>();
            strings.put(PLACEHOLDER_PACKAGE, packageFor(game));
            // An empty or missing title falls back to the id, so the label is never blank.
            strings.put(PLACEHOLDER_LABEL, game.title == null || game.title.isEmpty() ? game.id : game.title);
            strings.put(PLACEHOLDER_GAME, game.id);
            File icon = new File(folder, "icon.png");
            try (ZipFile zip = new ZipFile(template);
                 ZipOutputStream o = new ZipOutputStream(new FileOutputStream(unsigned))) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    byte[] data;
                    // Only the binary manifest has its strings rewritten. Every other entry, apart
                    // from a replaced icon, is copied byte for byte.
                    if (entry.getName().equals("AndroidManifest.xml")) {
                        data = ExAxml.replaceStrings(read(zip.getInputStream(entry)), strings);
                    } else if (entry.getName().equals(ICON) && icon.isFile()) {
                        data = read(new FileInputStream(icon));
                    } else {
                        data = read(zip.getInputStream(entry));
                    }
                    // put keeps each entry's stored or deflated method from the template.
                    put(o, entry, data);
                }
            }
            Key key = key(context);
            ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder(
                    "BRASANEX", key.privateKey, Collections.singletonList(key.certificate)).build();
            // The signer writes both a JAR signature and an APK Signature Scheme v2 block into
            // out; v3 is left off.
            new ApkSigner.Builder(Collections.singletonList(signer))
                    .setInputApk(unsigned).setOutputApk(out)
                    .setV1SigningEnabled(true).setV2SigningEnabled(true).setV3SigningEnabled(false)
                    .build().sign();
            return out;
        } finally {
            template.delete();
            unsigned.delete();
        }
    }

    /** The game's own package: ExGame.idFor's ids already fit as a package name's last part. */
    static String packageFor(ExGame game) {
        // The fixed prefix plus the id gives each game its own package, so the games install
        // beside one another.
        return "ru.brasanex.ex." + game.id;
    }

    /**
     * The key pair as loaded back from disk for one signing.
     */
    private static final class Key {
        PrivateKey privateKey;
        X509Certificate certificate;
    }

    /** The signing key, made once for the install and kept in the app's files. */
    private static synchronized Key key(Context context) throws Exception {
        // The key is made on first use and then read back from files on every call, even right
        // after it is generated, so signing always uses the stored form. The method is
        // synchronized so two builds cannot both generate a key and overwrite each other's.
        File dir = new File(context.getFilesDir(), "apk-key");
        File keyFile = new File(dir, "key.pk8"), certFile = new File(dir, "cert.der");
        if (!keyFile.isFile() || !certFile.isFile()) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            X500Name name = new X500Name("CN=BrasanexX");
            // The current time in milliseconds also serves as the certificate's serial number.
            long now = System.currentTimeMillis();
            // Valid for 30 years from yesterday, so a phone clock a little behind still accepts it.
            byte[] cert = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                    new Date(now - 86_400_000L), new Date(now + 30L * 365 * 86_400_000L), name, pair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()))
                    .getEncoded();
            // If the key write succeeds and the certificate write fails, the next call sees a
            // missing file and makes a fresh pair, replacing both.
            dir.mkdirs();
            write(keyFile, pair.getPrivate().getEncoded());
            write(certFile, cert);
        }
        Key key = new Key();
        key.privateKey = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(read(new FileInputStream(keyFile))));
        key.certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(read(new FileInputStream(certFile))));
        return key;
    }

    /** Stored entries keep being stored, with their size and CRC given up front. */
    private static void put(ZipOutputStream out, ZipEntry from, byte[] data) throws IOException {
        // Only the name is carried over; the template entry's times, extra fields and comment are
        // dropped.
        ZipEntry entry = new ZipEntry(from.getName());
        // ZipOutputStream requires the size, compressed size and CRC before a STORED entry's data;
        // deflated entries get these filled in after writing.
        if (from.getMethod() == ZipEntry.STORED) {
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            entry.setCompressedSize(data.length);
            entry.setCrc(crc.getValue());
        }
        out.putNextEntry(entry);
        out.write(data);
        out.closeEntry();
    }

    private static byte[] read(InputStream in) throws IOException {
        // Closes the stream it is given, so callers pass fresh streams inline.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(input, out);
            return out.toByteArray();
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) { out.write(data); }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
    }

    private ExApk() {}
}
