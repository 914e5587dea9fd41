package cc.sydetor.nakamas;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Le travail programmé qui installe les mises à jour du catalogue, sans utilisateur devant l'écran.
 *
 * Le JobScheduler décide du moment selon le réseau demandé. Le cycle court dans un fil d'arrière-plan.
 */
public final class MiseAJourAuto extends JobService {

    /** L'identifiant de ce travail. */
    static final int ID = 31;

    /** Programme (ou reprogramme) le travail selon le choix du réseau. */
    static void programmer(Context contexte, boolean wifiSeul) {
        // With no scheduler service, nothing is queued and nothing is logged.
        JobScheduler planneur = (JobScheduler) contexte.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (planneur == null) return;
        // The fixed ID means a new call replaces the pending job instead of adding a second one,
        // so a changed Wi-Fi choice takes effect. UNMETERED waits for an unmetered network, while
        // ANY accepts any connection.
        JobInfo.Builder travail = new JobInfo.Builder(ID,
                new ComponentName(contexte, MiseAJourAuto.class))
                .setRequiredNetworkType(wifiSeul
                        ? JobInfo.NETWORK_TYPE_UNMETERED
                        : JobInfo.NETWORK_TYPE_ANY);
        // The result is only logged. After a failure, no job is queued until programmer is called
        // again.
        int resultat = planneur.schedule(travail.build());
        Log.i("nakamas", "mise à jour automatique programmée ("
                + (resultat == JobScheduler.RESULT_SUCCESS ? "ok" : "échec") + ")");
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // onStartJob runs on the main thread, so the network, hashing and install work runs on its
        // own thread.
        new Thread(new Runnable() {
            @Override public void run() {
                try { passer(getApplicationContext()); }
                catch (Throwable t) { Log.w("nakamas", "mise à jour automatique : échec", t); }
                // Passing false means the scheduler does not retry a cycle, even one that threw.
                jobFinished(params, false);
            }
        }).start();
        // Returning true tells the scheduler the work goes on after this returns, until
        // jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Asks the scheduler to run the job again when it is stopped early.
        return true;
    }

    /** Le cycle complet : on interroge le catalogue, on filtre, on pose chaque mise à jour. */
    static void passer(Context contexte) throws Exception {
        SharedPreferences prefs = contexte.getSharedPreferences("nakamas", MODE_PRIVATE);
        String urlCatalogue = prefs.getString("catalogue", null);
        if (urlCatalogue == null) return;   // jamais connecté : rien à vérifier

        // getJSONArray throws when "applis" is missing, which ends the cycle for every app.
        JSONObject catalogue = new JSONObject(Verification.lire(urlCatalogue));
        JSONArray applis = catalogue.getJSONArray("applis");
        for (int i = 0; i < applis.length(); i++) {
            JSONObject appli = applis.getJSONObject(i);
            String id = appli.optString("id");
            long version = appli.optLong("versionCode");
            // Only apps already installed are considered, so the catalogue never starts a first
            // install.
            long enPlace = Verification.versionInstallee(contexte, id);
            if (enPlace < 0 || version <= enPlace) continue;   // absente ou déjà à jour

            String nom = appli.optString("nom", id);
            String versionNom = appli.optString("versionName");
            // The name carries the version, e.g. id "demo" at version 42 gives "demo-42.auto.apk",
            // so two versions never share a cache file.
            File fichier = new File(contexte.getCacheDir(), id + "-" + version + ".auto.apk");
            String[] choix = Aide.choisirApk(appli);
            // Hashes are compared as lowercase hex, the form that empreinte and telecharger
            // produce.
            String attendu = choix[1].toLowerCase();
            // A value of -1 means no file yet. Each stage below runs only while it is still
            // negative, and the final value is the byte count shown to the user.
            long poids = -1;

            // D'abord le patch : seuls les octets changés sont téléchargés, le reste vient de
            // l'APK déjà posé. Toute anicroche est notée au journal et bascule vers la suite.
            try {
                // choix[3] selects which patch entries apply.
                poids = parDifference(contexte, urlCatalogue, appli, choix[3], attendu, fichier);
            } catch (Throwable t) {
                Log.w("nakamas", "patch de " + id + " : échec, APK complet", t);
                // Leaves no partial APK in the cache.
                fichier.delete();
            }

            // Ensuite le transfert compressé en gzip, décompressé ici puis vérifié.
            // Toute anicroche est notée au journal et bascule vers l'APK brut.
            if (poids < 0 && "gzip".equals(choix[7]) && !choix[4].isEmpty()) {
                // This path is tried only when choix[7] says gzip and choix[4] gives a URL. The
                // .gz file is checked against its own hash and size (choix[5], choix[6]).
                File emballe = new File(contexte.getCacheDir(), id + ".auto.apk.gz");
                try {
                    // Catalogue paths resolve relative to the catalogue URL. A bad size makes
                    // Long.parseLong throw, and the catch below handles it.
                    if (telecharger(new URL(new URL(urlCatalogue),
                            choix[4]).toString(),
                            emballe, choix[5].toLowerCase(),
                            Long.parseLong(choix[6]))) {
                        try (InputStream entree = new GZIPInputStream(
                                 new FileInputStream(emballe), 65536)) {
                            try (OutputStream sortie = new FileOutputStream(fichier)) {
                                byte[] tampon = new byte[65536];
                                int n;
                                while ((n = entree.read(tampon)) > 0) {
                                    sortie.write(tampon, 0, n);
                                }
                            }
                        }
                        // The gzip hash only covers the compressed bytes, so the decompressed APK
                        // is checked again against the APK hash.
                        if (empreinte(fichier).equals(attendu)) {
                            // The reported size is the compressed transfer, not the APK.
                            poids = emballe.length();
                        } else {
                            fichier.delete();
                        }
                    }
                } catch (Throwable t) {
                    Log.w("nakamas", "transfert compressé de " + id + " : échec, APK brut", t);
                    fichier.delete();
                } finally {
                    // The .gz file is removed whatever the outcome.
                    emballe.delete();
                }
            }

            // Enfin l'APK complet, tel que le catalogue le nomme.
            if (poids < 0) {
                try {
                    String urlFichier = new URL(new URL(urlCatalogue), choix[0]).toString();
                    if (!telecharger(urlFichier, fichier,
                            attendu, Long.parseLong(choix[2]))) {
                        // HTTP non-200, taille ou SHA-256 refusés : on passe à l'application suivante
                        Log.w("nakamas", "mise à jour automatique de " + id + " : fichier refusé");
                        continue;
                    }
                } catch (Exception e) {
                    // Réseau coupé ou délai dépassé : on passe aussi à l'application suivante.
                    Log.w("nakamas", "mise à jour automatique de " + id + " : échec", e);
                    continue;
                }
                // This is the file's real length, even when the catalogue gave size 0 and the size
                // check was skipped.
                poids = fichier.length();
            }

            // Installation en arrière-plan : le résultat n'aboutit qu'à des notifications.
            String resultat = Aide.installerFichier(contexte, fichier.getAbsolutePath(),
                    id, nom, null, true, versionNom, Aide.poidsLisible(poids));
            // An empty result is logged as the session having been sent.
            Log.i("nakamas", "mise à jour automatique de " + id + " vers " + versionNom
                    + " : " + (resultat.isEmpty() ? "session envoyée" : resultat));
        }
    }

    /**
     * Monte la mise à jour par différence depuis l'APK déjà posé : télécharge le patch, l'applique,
     * hache la sortie. Rend la taille du patch, ou -1 s'il n'y a pas de patch utilisable (d'où le
     * repli de l'appelant vers le téléchargement ordinaire).
     *
     * Une sortie dont l'empreinte ne correspond pas est effacée.
     */
    static long parDifference(Context contexte, String urlCatalogue, JSONObject appli,
                              String abi, String attendu, File sortie) throws Exception {
        JSONArray patchs = appli.optJSONArray("patchs");
        // Without a patch list, this returns -1 without touching the network.
        if (patchs == null || patchs.length() == 0) return -1;
        // This throws if the app is gone since the version check. The caller's catch then falls
        // back to a full download.
        ApplicationInfo info = contexte.getPackageManager()
                .getApplicationInfo(appli.optString("id"), 0);
        String apk = info.sourceDir;
        // The installed APK is hashed once. A patch applies only to the exact base named by its
        // "depuis_sha256".
        String empreinteEnPlace = empreinte(new File(apk));
        for (int i = 0; i < patchs.length(); i++) {
            JSONObject p = patchs.getJSONObject(i);
            // The first entry matching both ABI and base is the only one tried. If its download
            // fails, the method returns -1 rather than trying another entry.
            if (!abi.equals(p.optString("abi"))) continue;
            if (!empreinteEnPlace.equalsIgnoreCase(p.optString("depuis_sha256"))) continue;
            File patch = new File(contexte.getCacheDir(), appli.optString("id") + ".auto.patch");
            String url = new URL(new URL(urlCatalogue), p.optString("url")).toString();
            if (!telecharger(url, patch, p.optString("sha256").toLowerCase(), p.optLong("taille"))) {
                return -1;
            }
            try {
                Difference.appliquer(new File(apk), patch, sortie);
            } finally {
                // The patch is removed even when applying it throws.
                patch.delete();
            }
            if (!empreinte(sortie).equals(attendu)) {
                sortie.delete();   // résultat faux : l'APK complet prendra le relais
                Log.w("nakamas", "patch de " + appli.optString("id")
                        + " : résultat refusé, APK complet");
                return -1;
            }
            Log.i("nakamas", "patch de " + appli.optString("id") + " : "
                    + p.optLong("taille") + " octets");
            // A declared size of 0 still counts as success, because the caller only tests for
            // negative values.
            return p.optLong("taille");
        }
        return -1;
    }

    /** Empreinte SHA-256 en hex d'un fichier — celle qu'espère le champ "sha256". */
    static String empreinte(File fichier) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream entree = new FileInputStream(fichier)) {
            // Reads in 256 KiB chunks. The result is 64 lowercase hex characters, e.g. byte 0x0A
            // becomes "0a".
            byte[] tampon = new byte[262144];
            int n;
            while ((n = entree.read(tampon)) > 0) digest.update(tampon, 0, n);
        }
        StringBuilder empreinte = new StringBuilder();
        for (byte b : digest.digest()) empreinte.append(String.format("%02x", b & 0xff));
        return empreinte.toString();
    }

    /**
     * Télécharge une URL dans un fichier en vérifiant SHA-256 + taille (0 pour sauter) :
     * ce qui ne correspond pas est effacé.
     */
    static boolean telecharger(String urlEntiere, File fichier, String checksumAttendu,
                               long tailleAttendue) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(urlEntiere).openConnection();
        // Times are in milliseconds: 15 s to connect and 30 s of silence per read.
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        // A non-200 status closes the connection and returns false before anything is written.
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) { c.disconnect(); return false; }

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0;
        try (InputStream entree = c.getInputStream();
             OutputStream sortie = new FileOutputStream(fichier)) {
            byte[] tampon = new byte[262144];
            int n;
            // Each chunk is written, hashed and counted in one pass, so the file is never read
            // back.
            while ((n = entree.read(tampon)) > 0) {
                sortie.write(tampon, 0, n);
                digest.update(tampon, 0, n);
                total += n;
            }
        } catch (IOException e) {
            fichier.delete();   // transfert coupé : le fichier partiel ne reste pas
            throw e;
        } finally {
            c.disconnect();
        }
        StringBuilder empreinte = new StringBuilder();
        for (byte b : digest.digest()) empreinte.append(String.format("%02x", b & 0xff));
        // The comparison is an exact string match, so the expected hash must be lowercase hex. A
        // size of 0 or less skips the size check.
        boolean valide = empreinte.toString().equals(checksumAttendu)
                && (tailleAttendue <= 0 || total == tailleAttendue);
        // A rejected file is removed and the caller sees false.
        if (!valide) fichier.delete();
        return valide;
    }
}
