package cc.sydetor.nakamas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Le garde-grève : on va au catalogue, on compare les versions installées, on signale les
 * mises à jour ou on programme leur pose automatique.
 */
public final class Verification extends BroadcastReceiver {

    @Override public void onReceive(Context contexte, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // On boot, or after this app is replaced, only Aide.programmer runs and no catalogue
            // check is made.
            Aide.programmer(contexte);
            return;
        }
        // goAsync keeps the broadcast alive after onReceive returns. finish must be called exactly
        // once, which the finally block ensures.
        final PendingResult pendingResult = goAsync();   // laisse le temps de parler au réseau
        new Thread(new Runnable() {
            @Override public void run() {
                try { verifier(contexte.getApplicationContext()); }
                catch (Exception ignore) { /* réseau en carafe : on réessaiera à la prochaine */ }
                finally { pendingResult.finish(); }
            }
        }).start();
    }

    /** Va chercher le texte d'une URL, borné à 2 Mo pour un catalogue. */
    static String lire(String urlTexte) throws Exception {
        HttpURLConnection connexion = (HttpURLConnection) new URL(urlTexte).openConnection();
        connexion.setConnectTimeout(15000);
        connexion.setReadTimeout(20000);
        connexion.setUseCaches(false);
        // A non-200 status closes the connection and throws, and onReceive silently swallows it.
        int statut = connexion.getResponseCode();
        if (statut != HttpURLConnection.HTTP_OK) { connexion.disconnect(); throw new IOException("HTTP " + statut); }

        ByteArrayOutputStream octets = new ByteArrayOutputStream();
        try (InputStream entree = connexion.getInputStream()) {
            byte[] tampon = new byte[16384];
            int n, total = 0;
            // Stops once at least 2,097,152 bytes (2 MiB) are held. The last chunk can go over by
            // up to 16,383 bytes.
            while ((n = entree.read(tampon)) > 0 && total < 2097152) {
                octets.write(tampon, 0, n);
                total += n;
            }
        } finally {
            connexion.disconnect();
        }
        // The body is decoded as UTF-8 whatever the response headers say.
        return octets.toString("UTF-8");
    }

    /** Renvoie la versionCode de l'application installée, ou -1 si elle n'est pas installée. */
    static long versionInstallee(Context contexte, String packageName) {
        try {
            PackageInfo info = contexte.getPackageManager().getPackageInfo(packageName, 0);
            // getLongVersionCode exists from API 28 (P). Earlier versions fall back to the int
            // field.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Callers treat -1 as "not installed" by testing for a negative value.
            return -1;
        }
    }

    /** Télécharge, compare, signale ou programme. */
    static void verifier(Context contexte) throws Exception {
        SharedPreferences prefs = contexte.getSharedPreferences("nakamas", Context.MODE_PRIVATE);
        String urlCatalogue = prefs.getString("catalogue", null);
        if (urlCatalogue == null) return;   // jamais connecté : rien à vérifier

        JSONObject catalogue = new JSONObject(lire(urlCatalogue));
        JSONArray applis = catalogue.getJSONArray("applis");

        // Sous Android 12+ et si la case le veut, les mises à jour sont posées automatiquement ;
        // sinon elles sont seulement signalées.
        boolean auto = prefs.getBoolean("auto", true)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
        ArrayList<String> aPoser = new ArrayList<>();
        SharedPreferences.Editor edition = prefs.edit();
        boolean aProgrammer = false;

        for (int i = 0; i < applis.length(); i++) {
            JSONObject appli = applis.getJSONObject(i);
            String id = appli.optString("id");
            long version = appli.optLong("versionCode");

            long enPlace = versionInstallee(contexte, id);
            if (enPlace < 0 || version <= enPlace) continue;   // absente, ou déjà à jour

            // In automatic mode no signalee_ key is written. If auto is turned off later, these
            // versions are still announced.
            if (auto) {
                aProgrammer = true;
                continue;
            }

            // On ne signale pas mille fois la même version : la case note ce qui a déjà été dit
            if (prefs.getLong("signalee_" + id, 0) >= version) continue;
            aPoser.add(appli.optString("nom", id));
            // signalee_<id> holds the last version announced. Only a newer catalogue version
            // notifies again.
            edition.putLong("signalee_" + id, version);
        }
        // Written even when nothing changed. apply saves asynchronously.
        edition.apply();
        if (aProgrammer) {
            // One reschedule covers every app waiting for an update, because the job walks the
            // whole catalogue again.
            MiseAJourAuto.programmer(contexte, prefs.getBoolean("wifi_seul", false));
        }
        if (aPoser.isEmpty()) return;

        // Une notification, au singulier comme au pluriel.
        if (!prefs.getBoolean("notifications", true)) return;   // notifications désactivées
        if (aPoser.size() == 1) {
            Aide.notifier(contexte,
                    "Mise à jour disponible pour " + aPoser.get(0),
                    "Une nouvelle voile au port. Touchez pour la hisser depuis Nakamas Store.");
        } else {
            StringBuilder liste = new StringBuilder();
            for (int i = 0; i < aPoser.size(); i++) {
                // For example, ["A", "B", "C"] gives "A, B et C".
                if (i > 0) liste.append(i == aPoser.size() - 1 ? " et " : ", ");
                liste.append(aPoser.get(i));
            }
            Aide.notifier(contexte,
                    "Mises à jour disponibles",
                    liste + ". Touchez pour les hisser depuis Nakamas Store.");
        }
    }
}
