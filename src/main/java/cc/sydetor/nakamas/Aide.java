package cc.sydetor.nakamas;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Les outils communs aux récepteurs et au travail programmé : alarme, notifications, choix de
 * l'APK, installation, et le dernier résultat laissé à l'écran du premier plan.
 */
final class Aide {

    /** Le canal des notifications de l'application. */
    static final String CANAL = "nakamas";

    /** Le dernier résultat du premier plan, "paquet|statut|message", que l'écran vient chercher. */
    static String dernierResultat;
    /** L'intent de confirmation à lancer pour STATUS_PENDING_USER_ACTION, sinon null. */
    static Intent confirmation;

    private Aide() { }

    /** Arme la vérification périodique : une alarme inexacte, deux fois par jour, vers Verification. */
    static void programmer(Context contexte) {
        AlarmManager alarmes = (AlarmManager) contexte.getSystemService(Context.ALARM_SERVICE);
        PendingIntent reveil = PendingIntent.getBroadcast(contexte, 0,
                new Intent(contexte, Verification.class), PendingIntent.FLAG_IMMUTABLE);
        alarmes.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_DAY,
                AlarmManager.INTERVAL_HALF_DAY, reveil);
    }

    /** Pose une notification ; son numéro vient du titre, pour que deux avis distincts restent. */
    static void notifier(Context contexte, String titre, String texte) {
        NotificationManager gestionnaire =
                (NotificationManager) contexte.getSystemService(Context.NOTIFICATION_SERVICE);
        gestionnaire.createNotificationChannel(new NotificationChannel(CANAL,
                contexte.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        Notification.Builder avis = new Notification.Builder(contexte, CANAL)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(titre)
                .setContentText(texte)
                .setAutoCancel(true);
        // Cette partie de l'application n'a pas d'activité : l'ouverture n'est jointe que s'il y en a une.
        Intent ouvrir = contexte.getPackageManager()
                .getLaunchIntentForPackage(contexte.getPackageName());
        if (ouvrir != null) {
            avis.setContentIntent(PendingIntent.getActivity(contexte, 0, ouvrir,
                    PendingIntent.FLAG_IMMUTABLE));
        }
        gestionnaire.notify(titre.hashCode(), avis.build());
    }

    /**
     * Choisit l'APK du catalogue pour cet appareil : la première ABI prise en charge que nomme
     * "abis", sinon l'entrée elle-même (ABI ""). Rend {url, sha256, taille, abi, url_compresse,
     * sha256_compresse, taille_compresse, compression}.
     */
    static String[] choisirApk(JSONObject appli) {
        JSONObject apk = appli;
        String abi = "";
        JSONObject abis = appli.optJSONObject("abis");
        if (abis != null) {
            for (String candidate : Build.SUPPORTED_ABIS) {
                JSONObject propre = abis.optJSONObject(candidate);
                if (propre != null) {
                    apk = propre;
                    abi = candidate;
                    break;
                }
            }
        }
        return new String[] {
                apk.optString("url"), apk.optString("sha256"), String.valueOf(apk.optLong("taille")),
                abi, apk.optString("url_compresse"), apk.optString("sha256_compresse"),
                String.valueOf(apk.optLong("taille_compresse")), apk.optString("compression")};
    }

    /**
     * Installe l'APK posé en chemin par une session de PackageInstaller, dont le résultat revient
     * à ResultatInstallation. Rend "" une fois la session envoyée, sinon le message de l'erreur.
     */
    static String installerFichier(Context contexte, String chemin, String paquet, String nom,
                                   Bitmap icone, boolean fond, String version, String poids) {
        try {
            PackageInstaller installeur = contexte.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams parametres = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            parametres.setAppPackageName(paquet);
            parametres.setAppLabel(nom);
            parametres.setAppIcon(icone);
            if (fond && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                parametres.setRequireUserAction(
                        PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }
            int numero = installeur.createSession(parametres);
            try (PackageInstaller.Session session = installeur.openSession(numero)) {
                try (InputStream entree = new FileInputStream(chemin);
                     OutputStream sortie = session.openWrite(paquet + ".apk", 0,
                             new File(chemin).length())) {
                    byte[] tampon = new byte[65536];
                    int n;
                    while ((n = entree.read(tampon)) > 0) sortie.write(tampon, 0, n);
                }
                Intent resultat = new Intent(contexte, ResultatInstallation.class)
                        .putExtra("paquet", paquet)
                        .putExtra("fond", fond)
                        .putExtra("nom", nom)
                        .putExtra("version", version)
                        .putExtra("fichier", chemin)
                        .putExtra("poids", poids);
                // Mutable : l'installeur y ajoute le statut et, s'il le faut, l'intent de confirmation.
                session.commit(PendingIntent.getBroadcast(contexte, numero, resultat,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
                        .getIntentSender());
            }
            return "";
        } catch (Exception e) {
            return String.valueOf(e.getMessage());
        }
    }

    /** Le poids tel qu'on le dit : 512 donne "512 o", 20480 "20 Ko", 1572864 "1,5 Mo". */
    static String poidsLisible(long octets) {
        if (octets < 1024) return octets + " o";
        boolean mega = octets >= 1048576;
        return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.FRANCE))
                .format(octets / (mega ? 1048576.0 : 1024.0)) + (mega ? " Mo" : " Ko");
    }

    /** Garde le résultat du premier plan et l'éventuel intent de confirmation. */
    static synchronized void poserResultat(String resultat, Intent intentConfirmation) {
        dernierResultat = resultat;
        confirmation = intentConfirmation;
    }
}
