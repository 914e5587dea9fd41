/*
 * Provides the harness shared by the Robolectric tests: a local HTTP server that answers each path
 * from the fichiers map and counts every request, plus helpers that write preferences, register
 * fake installed packages backed by real APK files, and hash bytes. The broadcast and job helpers
 * run the app's receivers and the MiseAJourAuto job, then wait for their background work. repondre
 * plays the installer's part by sending a status to the pending result of a committed session. A
 * test creates a Banc first and closes it to stop the server.
 */
package cc.sydetor.nakamas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowPausedMessageQueue;

/** Banc d'essai : un catalogue servi sur 127.0.0.1, des applications posées, l'hôte Robolectric. */
final class Banc implements AutoCloseable {

    /** Ce que sert le catalogue, chemin par chemin. */
    final Map<String, byte[]> fichiers = new HashMap<>();
    /**
     * Counts every request, including the 404 ones, so a test can check whether the catalogue was
     * fetched at all.
     */
    final AtomicInteger requetes = new AtomicInteger();
    /**
     * Base URL with a trailing slash, so tests simply append a path such as "catalogue.json".
     */
    final String adresse;
    private final HttpServer serveur;

    Banc() throws Exception {
        // Port 0 lets the system pick a free port, which is read back once the server has started.
        // A backlog of 0 keeps the system default.
        serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The single "/" context catches every path. The lookup uses only the decoded path, so a
        // query string does not change which bytes are served.
        serveur.createContext("/", echange -> {
            requetes.incrementAndGet();
            byte[] corps = fichiers.get(echange.getRequestURI().getPath());
            // An unknown path gets 404 with length -1, which tells HttpServer that no body
            // follows. A known path sends its exact length.
            echange.sendResponseHeaders(corps == null ? 404 : 200, corps == null ? -1 : corps.length);
            if (corps != null) try (OutputStream sortie = echange.getResponseBody()) { sortie.write(corps); }
            // The exchange is closed in both cases, including a 404 with no body.
            echange.close();
        });
        serveur.start();
        adresse = "http://127.0.0.1:" + serveur.getAddress().getPort() + "/";
    }

    /**
     * Stops at once, without waiting for exchanges that are still running.
     */
    @Override public void close() { serveur.stop(0); }

    static Application contexte() { return RuntimeEnvironment.getApplication(); }

    /**
     * Only Boolean and String values are handled. Any other type reaches the String cast and
     * throws ClassCastException.
     */
    static void preferences(String cle, Object valeur) {
        SharedPreferences.Editor edition =
                contexte().getSharedPreferences("nakamas", Context.MODE_PRIVATE).edit();
        if (valeur instanceof Boolean) edition.putBoolean(cle, (Boolean) valeur);
        else edition.putString(cle, (String) valeur);
        // commit, not apply, so the value is written before the next step of the test reads it.
        edition.commit();
    }

    /** Pose l'application id à cette version, son APK dans un vrai fichier. */
    static void installer(String id, long version, byte[] apk) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = id;
        // The tests install version 1 and list a higher versionCode in the catalogue to make an
        // update appear.
        info.setLongVersionCode(version);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = id;
        // A real file as sourceDir lets code read the installed APK's bytes, which the patch test
        // needs as its base.
        File source = File.createTempFile("base-" + id, ".apk");
        Files.write(source.toPath(), apk);
        info.applicationInfo.sourceDir = source.getPath();
        shadowOf(contexte().getPackageManager()).installPackage(info);
    }

    static String sha256(byte[] octets) throws Exception {
        StringBuilder hex = new StringBuilder();
        // "%02x" prints a negative byte as its unsigned value, for example -1 as "ff", so the
        // digest always gives 64 lowercase hex digits.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(octets)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Envoie une diffusion et attend la fin du travail que le récepteur a emporté (goAsync). */
    static void diffuser(Intent intent) throws Exception {
        contexte().sendBroadcast(intent);
        attendreRecepteurs();
    }

    static void attendreRecepteurs() throws Exception {
        // Idling the main looper runs onReceive on the main thread. Only after that can a receiver
        // have called goAsync.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowApplication.Wrapper inscrit : shadowOf(contexte()).getRegisteredReceivers()) {
            ShadowBroadcastReceiver ombre = shadowOf(inscrit.getBroadcastReceiver());
            // Each receiver that went async is waited on for up to 20 s. If its work has not
            // finished by then, get throws and the test fails.
            if (ombre.wentAsync()) {
                ((ShadowBroadcastPendingResult) Shadow.extract(ombre.getOriginalPendingResult()))
                        .getFuture().get(20, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Lance le travail MiseAJourAuto comme le fait le planificateur, et attend sa fin. Le résultat
     * des sessions commises reste en file sur le fil principal.
     */
    static void lancerTravail() throws Exception {
        // Builds the service through Robolectric so that it has a context. onStartJob gets null
        // parameters.
        MiseAJourAuto travail = Robolectric.buildService(MiseAJourAuto.class).create().get();
        travail.onStartJob(null);
        // Polls every 50 ms, at most 400 times, so about 20 s. On a timeout it returns without
        // error, and the assertions that follow show what is missing.
        for (int i = 0; i < 400 && !shadowOf(travail).getIsJobFinished(); i++) Thread.sleep(50);
    }

    /**
     * Rend, comme l'installeur, le statut de la session commise pour ce paquet. Le commit de
     * Robolectric a déjà mis en file un résultat sans statut, que le vrai installeur n'envoie pas :
     * il est écarté.
     */
    static void repondre(String paquet, Intent statut) throws Exception {
        ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
        for (PackageInstaller.SessionInfo session
                : contexte().getPackageManager().getPackageInstaller().getAllSessions()) {
            // Only sessions whose package name matches get the status, so the other sessions in
            // the same test stay untouched.
            if (!paquet.equals(session.getAppPackageName())) continue;
            // With FLAG_NO_CREATE this retrieves the existing broadcast that installerFichier
            // made, using the session id as request code. Extras play no part in intent matching,
            // so a bare intent for ResultatInstallation matches it.
            PendingIntent envoi = PendingIntent.getBroadcast(contexte(), session.getSessionId(),
                    new Intent(contexte(), ResultatInstallation.class),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
            // The extras of statut are filled into the mutable pending intent, the way the
            // installer adds EXTRA_STATUS.
            envoi.send(contexte(), 0, statut);
            attendreRecepteurs();
        }
    }

    /** Les notifications posées, "titre : texte". */
    static List<String> notifications() {
        List<String> avis = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) contexte()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Formats each notification as "title : text", so tests can compare whole strings.
            avis.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " : "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return avis;
    }
}
