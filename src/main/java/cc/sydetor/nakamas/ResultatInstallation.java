package cc.sydetor.nakamas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import java.io.File;

/**
 * Réceptionne le résultat d'installation qu'Android publie à la fin d'une session.
 *
 * Deux chemins empruntent ce port. Au premier plan, le résultat est transmis via Aide.poserResultat.
 * En arrière-plan, chaque issue ne laisse qu'une notification.
 */
public final class ResultatInstallation extends BroadcastReceiver {
    @Override public void onReceive(Context contexte, Intent intent) {
        String paquet = intent.getStringExtra("paquet");
        // A missing status counts as a failure.
        int statut = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (message == null) message = "";
        // The foreground result joins its fields with '|', so a '|' or a newline inside the
        // message would shift the fields.
        message = message.replace('|', ' ').replace('\n', ' ');

        // The "fond" extra marks an install started in the background.
        if (intent.getBooleanExtra("fond", false)) {
            arrierePlan(contexte, intent, paquet, statut, message);
            return;
        }

        if (statut == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // L'intent joint ouvre l'invite de confirmation ; il est transmis avec le résultat.
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // The message field stays empty, and the confirmation intent travels alongside the
            // result.
            Aide.poserResultat(paquet + "|" + PackageInstaller.STATUS_PENDING_USER_ACTION + "|",
                    confirmation);
            return;
        }

        Aide.poserResultat(paquet + "|" + statut + "|" + message, null);
    }

    /**
     * Suit le résultat d'une installation d'arrière-plan : efface le fichier posé et ne montre
     * qu'une notification, si elles sont permises.
     */
    private static void arrierePlan(Context contexte, Intent intent, String paquet,
                                    int statut, String message) {
        String nom = intent.getStringExtra("nom");
        String version = intent.getStringExtra("version");
        // Notifications stay on unless the preference turns them off.
        boolean notifs = contexte.getSharedPreferences("nakamas", Context.MODE_PRIVATE)
                .getBoolean("notifications", true);
        Log.i("nakamas", "mise à jour automatique de " + paquet
                + " : statut " + statut + " " + message);

        // The downloaded file is kept here, since the update still awaits confirmation.
        if (statut == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Pas de confirmation possible en arrière-plan : on signale simplement la mise à jour.
            if (notifs) Aide.notifier(contexte,
                    "Mise à jour disponible pour " + nom,
                    "Une nouvelle voile au port. Touchez pour la hisser depuis Nakamas Store.");
            return;
        }

        String fichier = intent.getStringExtra("fichier");
        // Every other final status, success or failure, deletes the downloaded file.
        if (fichier != null) new File(fichier).delete();
        if (statut == PackageInstaller.STATUS_SUCCESS && notifs) {
            String poids = intent.getStringExtra("poids");
            Aide.notifier(contexte,
                    nom + " a été mise à jour en " + version,
                    "Mise à jour faite toute seule par Nakamas Store"
                            + (poids == null || poids.isEmpty() ? "." : ", " + poids
                            + " téléchargés."));
        }
    }
}
