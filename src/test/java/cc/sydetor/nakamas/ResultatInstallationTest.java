/*
 * Tests what ResultatInstallation does with each status the installer sends back. commettre
 * commits a session through Aide.installerFichier with an empty temporary file, and Banc.repondre
 * delivers the chosen EXTRA_STATUS. For background sessions the tests check notifications and
 * whether the file is deleted. For foreground sessions they check the "paquet|statut|message"
 * string kept in Aide and the confirmation intent. One test runs the whole path, from the job to
 * the success notification.
 */
package cc.sydetor.nakamas;

import static cc.sydetor.nakamas.Banc.contexte;
import static cc.sydetor.nakamas.Banc.notifications;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultatInstallationTest {

    private static Intent statut(int statut) {
        // Carries only the extra that the installer adds. repondre fills it into the session's
        // pending intent.
        return new Intent().putExtra(PackageInstaller.EXTRA_STATUS, statut);
    }

    /** Pose un fichier et commet sa session, comme le fait le travail. */
    private static File commettre(String paquet, boolean fond, String poids) throws Exception {
        // The file is empty, so zero bytes are written before the commit. "" means the session was
        // sent.
        File fichier = File.createTempFile(paquet, ".auto.apk");
        assertEquals("", Aide.installerFichier(contexte(), fichier.getPath(), paquet, "Nom " + paquet,
                null, fond, "2.0", poids));
        return fichier;
    }

    @Test public void travailJusquALaNotificationDeSucces() throws Exception {
        // 14 bytes, which poidsLisible renders as "14 o", as the expected notification text shows.
        byte[] apk = "nouvelle voile".getBytes(StandardCharsets.UTF_8);
        try (Banc banc = new Banc()) {
            Banc.preferences("catalogue", banc.adresse + "catalogue.json");
            Banc.installer("demo", 1, new byte[1]);
            banc.fichiers.put("/demo.apk", apk);
            banc.fichiers.put("/catalogue.json", ("{\"applis\":[{\"id\":\"demo\",\"nom\":\"Démo\",\"versionCode\":2,"
                    + "\"versionName\":\"2.0\",\"url\":\"demo.apk\",\"sha256\":\"" + Banc.sha256(apk) + "\"}]}")
                    .getBytes(StandardCharsets.UTF_8));
            Banc.lancerTravail();
            File pose = new File(contexte().getCacheDir(), "demo-2.auto.apk");
            // The file is still there because the session has not yet received a status.
            assertTrue(pose.exists());
            Banc.repondre("demo", statut(PackageInstaller.STATUS_SUCCESS));
            assertFalse(pose.exists());
            assertEquals(Arrays.asList("Démo a été mise à jour en 2.0 : "
                    + "Mise à jour faite toute seule par Nakamas Store, 14 o téléchargés."), notifications());
        }
    }

    @Test public void arrierePlanSelonLeStatut() throws Exception {
        File attente = commettre("attente", true, "1 Ko");
        // Waiting for the user keeps the file, since it is still needed, and gives the "update
        // available" notice.
        Banc.repondre("attente", statut(PackageInstaller.STATUS_PENDING_USER_ACTION));
        assertTrue(attente.exists());
        // An empty poids gives the success text without the downloaded-size part.
        File leger = commettre("leger", true, "");
        Banc.repondre("leger", statut(PackageInstaller.STATUS_SUCCESS));
        assertFalse(leger.exists());
        File echec = commettre("echec", true, "1 Ko");
        // A failure deletes the file without adding a notification.
        Banc.repondre("echec", statut(PackageInstaller.STATUS_FAILURE));
        assertFalse(echec.exists());
        File muet = commettre("muet", true, "1 Ko");
        // Running the statusless result of the commit is expected to delete the file silently.
        shadowOf(Looper.getMainLooper()).idle();   // le résultat sans statut de Robolectric
        assertFalse(muet.exists());
        assertEquals(Arrays.asList("Mise à jour disponible pour Nom attente : "
                + "Une nouvelle voile au port. Touchez pour la hisser depuis Nakamas Store.",
                "Nom leger a été mise à jour en 2.0 : Mise à jour faite toute seule par Nakamas Store."),
                notifications());

        // With notifications off, a success still deletes the file but adds nothing, so the count
        // stays at 2.
        Banc.preferences("notifications", false);
        File silence = commettre("silence", true, "1 Ko");
        Banc.repondre("silence", statut(PackageInstaller.STATUS_SUCCESS));
        assertFalse(silence.exists());
        assertEquals(2, notifications().size());
    }

    @Test public void premierPlanGardeLeResultat() throws Exception {
        File fichier = commettre("avant", false, "");
        // The message holds "|" and a newline. Both become spaces in the result, so it keeps
        // exactly three fields: status 1 is STATUS_FAILURE.
        Banc.repondre("avant", statut(PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflit|signature\nrefusée"));
        assertEquals("avant|1|conflit signature refusée", Aide.dernierResultat);
        assertNull(Aide.confirmation);

        Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Banc.repondre("avant", statut(PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirmation));
        // STATUS_PENDING_USER_ACTION is -1. With no message, the last field is empty.
        assertEquals("avant|-1|", Aide.dernierResultat);
        // filterEquals compares action, data and component rather than identity, because the
        // intent comes back through extras.
        assertTrue(confirmation.filterEquals(Aide.confirmation));
        assertTrue(fichier.exists());
        // In the foreground the file is kept and no notification is posted.
        assertEquals(Collections.emptyList(), notifications());
    }
}
