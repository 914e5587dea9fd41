/*
 * Tests the automatic update job against a Banc catalogue. "demo" is installed at version 1 with
 * ANCIEN. Each test serves a catalogue offering version 2, runs the job, then checks the installer
 * sessions and the APK left in the cache. The cases cover a full download with an upper-case hash,
 * a bsdiff patch chosen by ABI, a gzip-compressed APK, a wrong hash, and a broken connection on
 * one app that must not stop the next.
 */
package cc.sydetor.nakamas;

import static cc.sydetor.nakamas.Banc.contexte;
import static cc.sydetor.nakamas.Banc.sha256;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import io.sigpipe.jbsdiff.Diff;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiseAJourAutoTest {

    /**
     * Plain byte strings, not real APKs. ANCIEN is the installed base and NOUVEAU the target, and
     * the patch test diffs one against the other.
     */
    private static final byte[] ANCIEN = "voile de l'ancienne version, ancienne".getBytes(StandardCharsets.UTF_8);
    private static final byte[] NOUVEAU = "voile de la nouvelle version, toute neuve".getBytes(StandardCharsets.UTF_8);

    private Banc banc;

    /**
     * Each test gets a fresh server. The catalogue preference points at it, and "demo" is
     * installed at version 1.
     */
    @Before public void ouvrir() throws Exception {
        banc = new Banc();
        Banc.preferences("catalogue", banc.adresse + "catalogue.json");
        Banc.installer("demo", 1, ANCIEN);
    }

    @After public void fermer() { banc.close(); }

    /** Sert le catalogue de "demo" en version 2, avec ces champs en plus. */
    private void catalogue(String champs) {
        // champs is inserted after versionName without a leading comma, so the caller passes one
        // or more complete JSON members.
        banc.fichiers.put("/catalogue.json", ("{\"applis\": [{\"id\":\"demo\",\"nom\":\"Démo\","
                + "\"versionCode\":2,\"versionName\":\"2.0\"," + champs + "}]}").getBytes(StandardCharsets.UTF_8));
    }

    private List<PackageInstaller.SessionInfo> sessions() {
        return contexte().getPackageManager().getPackageInstaller().getAllSessions();
    }

    /**
     * Where the job is expected to leave the verified APK: the cache directory, named
     * "id-versionCode.auto.apk".
     */
    private File pose() { return new File(contexte().getCacheDir(), "demo-2.auto.apk"); }

    @Test public void travailPoseLApkComplet() throws Exception {
        banc.fichiers.put("/apk/demo.apk", NOUVEAU);
        // The hash is given in upper case, so this passes only if the job compares hashes without
        // regard to case.
        catalogue("\"url\":\"apk/demo.apk\",\"sha256\":\"" + sha256(NOUVEAU).toUpperCase()
                + "\",\"taille\":" + NOUVEAU.length);
        Banc.lancerTravail();
        assertEquals("demo", sessions().get(0).getAppPackageName());
        assertArrayEquals(NOUVEAU, Files.readAllBytes(pose().toPath()));
    }

    @Test public void patchPuisGzipEvitentLApkComplet() throws Exception {
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        // jbsdiff's Diff writes a BSDIFF40 patch, the format Difference.appliquer reads, taking
        // ANCIEN to NOUVEAU.
        Diff.diff(ANCIEN, NOUVEAU, patch);
        banc.fichiers.put("/demo.patch", patch.toByteArray());
        // L'APK de l'ABI de l'appareil, et le patch qui lui est propre.
        String abi = Build.SUPPORTED_ABIS[0];
        // Two patches share the same base. The first has ABI "" and no url, and the second is for
        // the device ABI, with its base hash in upper case. Success therefore shows that the patch
        // for the ABI named in "abis" was chosen.
        catalogue("\"abis\":{\"" + abi + "\":{\"sha256\":\"" + sha256(NOUVEAU) + "\"}},\"patchs\":[{\"abi\":\"\","
                + "\"depuis_sha256\":\"" + sha256(ANCIEN) + "\"},{\"abi\":\"" + abi + "\",\"depuis_sha256\":\"" + sha256(ANCIEN).toUpperCase()
                + "\",\"url\":\"demo.patch\",\"sha256\":\"" + sha256(patch.toByteArray()) + "\"}]");
        Banc.lancerTravail();
        assertEquals(1, sessions().size());
        assertArrayEquals(NOUVEAU, Files.readAllBytes(pose().toPath()));

        // Deleted so that the next check proves the gzip path wrote a new file.
        pose().delete();
        ByteArrayOutputStream emballe = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer before the bytes are taken.
        try (GZIPOutputStream gzip = new GZIPOutputStream(emballe)) { gzip.write(NOUVEAU); }
        banc.fichiers.put("/demo.apk.gz", emballe.toByteArray());
        // There is no plain url, only the compressed one. Success needs decompression, and sha256
        // must then match NOUVEAU, while sha256_compresse matches the gzip bytes.
        catalogue("\"sha256\":\"" + sha256(NOUVEAU) + "\",\"compression\":\"gzip\",\"url_compresse\":\"demo.apk.gz\","
                + "\"sha256_compresse\":\"" + sha256(emballe.toByteArray()) + "\",\"taille_compresse\":" + emballe.size());
        Banc.lancerTravail();
        // Sessions pile up across the two runs, so the count is 2.
        assertEquals(2, sessions().size());
        assertArrayEquals(NOUVEAU, Files.readAllBytes(pose().toPath()));
    }

    @Test public void empreinteFausseNePoseRien() throws Exception {
        banc.fichiers.put("/demo.apk", NOUVEAU);
        // The hash of ANCIEN is served with the bytes of NOUVEAU. The expected result is no
        // session and no file left behind.
        catalogue("\"url\":\"demo.apk\",\"sha256\":\"" + sha256(ANCIEN) + "\"");
        Banc.lancerTravail();
        assertEquals(0, sessions().size());
        assertFalse(pose().exists());
    }

    @Test public void coupureReseauNArretePasLeCycle() throws Exception {
        Banc.installer("casse", 1, ANCIEN);
        banc.fichiers.put("/demo.apk", NOUVEAU);
        // A one-shot loopback server on a free port, separate from Banc.
        try (ServerSocket coupe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Un serveur qui envoie le début de l'APK de "casse", puis coupe la connexion (RST).
            new Thread(() -> {
                try (Socket s = coupe.accept()) {
                    // Announces 1000 bytes but sends only 5.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\nvoile".getBytes(StandardCharsets.US_ASCII));
                    // The pause lets the client read the headers and start on the body before the
                    // reset.
                    Thread.sleep(500);
                    // SO_LINGER with a timeout of 0 makes close send RST instead of a normal FIN.
                    s.setSoLinger(true, 0);
                } catch (Exception e) { }
            }).start();
            // "casse" comes first, with an absolute URL to the cutting server. "demo" comes
            // second, with a URL relative to Banc.
            banc.fichiers.put("/catalogue.json", ("{\"applis\": [{\"id\":\"casse\",\"versionCode\":2,\"url\":\"http://127.0.0.1:"
                    + coupe.getLocalPort() + "/casse.apk\",\"sha256\":\"" + sha256(NOUVEAU) + "\"},{\"id\":\"demo\",\"versionCode\":2,"
                    + "\"url\":\"demo.apk\",\"sha256\":\"" + sha256(NOUVEAU) + "\"}]}").getBytes(StandardCharsets.UTF_8));
            Banc.lancerTravail();
        }
        // "demo" still gets its session after the failure on "casse", and no partial file of
        // "casse" remains.
        assertEquals("demo", sessions().get(0).getAppPackageName());
        assertFalse(new File(contexte().getCacheDir(), "casse-2.auto.apk").exists());
    }
}
