/*
 * Tests the Verification receiver and the alarm it arms. Boot and package-replaced broadcasts must
 * arm a half-day alarm without a network call. When the alarm fires, it either posts a notice of
 * available updates or, in auto mode, schedules the MiseAJourAuto job. alarme() fires the single
 * scheduled alarm by broadcasting its saved intent, and Banc's request count shows when the
 * catalogue was fetched.
 */
package cc.sydetor.nakamas;

import static cc.sydetor.nakamas.Banc.contexte;
import static cc.sydetor.nakamas.Banc.notifications;
import static cc.sydetor.nakamas.Banc.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class VerificationTest {

    private Banc banc;

    @Before public void ouvrir() throws Exception {
        banc = new Banc();
        preferences("catalogue", banc.adresse + "catalogue.json");
    }

    @After public void fermer() { banc.close(); }

    private void catalogue(String applis) {
        banc.fichiers.put("/catalogue.json",
                ("{\"applis\": [" + applis + "]}").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Exactly one alarm must exist, so arming again replaces the alarm instead of adding one. The
     * saved intent is then broadcast as AlarmManager would.
     */
    private void alarme() throws Exception {
        List<ShadowAlarmManager.ScheduledAlarm> alarmes = shadowOf((AlarmManager) contexte()
                .getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarmes.size());
        Banc.diffuser(shadowOf(alarmes.get(0).operation).getSavedIntent());
    }

    @Test public void demarrageArmeLAlarmeSansCatalogue() throws Exception {
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            Banc.diffuser(new Intent(action));
            ShadowAlarmManager.ScheduledAlarm alarme = shadowOf((AlarmManager) contexte()
                    .getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
            assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarme.getIntervalMs());
            assertEquals(Verification.class.getName(),
                    shadowOf(alarme.operation).getSavedIntent().getComponent().getClassName());
        }
        // Arming at boot or after the package is replaced makes no catalogue request.
        assertEquals(0, banc.requetes.get());
    }

    @Test public void alarmeSignaleLesMisesAJourUneFoisSiPermis() throws Exception {
        // With "auto" off, updates are announced instead of installed.
        preferences("auto", false);
        // "d" is not installed, and "e" is offered at its installed version 1. Only A, B and C are
        // newer, and they are listed in one notice.
        for (String id : new String[] {"a", "b", "c", "e"}) Banc.installer(id, 1, new byte[1]);
        catalogue("{\"id\":\"a\",\"nom\":\"A\",\"versionCode\":2}, {\"id\":\"b\",\"nom\":\"B\",\"versionCode\":2},"
                + "{\"id\":\"c\",\"nom\":\"C\",\"versionCode\":2}, {\"id\":\"d\",\"nom\":\"D\",\"versionCode\":2},"
                + "{\"id\":\"e\",\"nom\":\"E\",\"versionCode\":1}");
        Banc.diffuser(new Intent(Intent.ACTION_BOOT_COMPLETED));
        alarme();
        assertEquals(Arrays.asList("Mises à jour disponibles : "
                + "A, B et C. Touchez pour les hisser depuis Nakamas Store."), notifications());
        // With the same catalogue, the test expects no second notice.
        alarme();   // même catalogue : rien de neuf
        assertEquals(1, notifications().size());

        // A new version of A alone gives the single-app wording.
        catalogue("{\"id\":\"a\",\"nom\":\"A\",\"versionCode\":3}");
        alarme();
        assertTrue(notifications().contains("Mise à jour disponible pour A : "
                + "Une nouvelle voile au port. Touchez pour la hisser depuis Nakamas Store."));

        // With notifications off, the catalogue is still fetched but nothing is posted.
        preferences("notifications", false);
        catalogue("{\"id\":\"a\",\"nom\":\"A\",\"versionCode\":4}");
        alarme();
        assertEquals(2, notifications().size());
        contexte().getSharedPreferences("nakamas", Context.MODE_PRIVATE).edit().remove("catalogue").commit();
        alarme();
        // Five alarms fired, and only the four with a catalogue set made a request.
        assertEquals(4, banc.requetes.get());   // sans catalogue, rien n'est demandé
    }

    /**
     * With "auto" left unset, the alarm is expected to schedule the job instead of posting a
     * notice.
     */
    @Test public void modeAutoProgrammeLeTravailSelonLeReseau() throws Exception {
        Banc.installer("a", 1, new byte[1]);
        catalogue("{\"id\":\"a\",\"nom\":\"A\",\"versionCode\":2}");
        Banc.diffuser(new Intent(Intent.ACTION_BOOT_COMPLETED));
        JobScheduler planneur = (JobScheduler) contexte().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (boolean wifiSeul : new boolean[] {true, false}) {
            // wifi_seul true must give an unmetered network requirement, and false any network.
            preferences("wifi_seul", wifiSeul);
            alarme();
            JobInfo travail = planneur.getPendingJob(MiseAJourAuto.ID);
            assertEquals(wifiSeul ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY,
                    travail.getNetworkType());
        }
        // Scheduling twice under MiseAJourAuto.ID leaves one pending job.
        assertEquals(1, planneur.getAllPendingJobs().size());
        assertTrue(notifications().isEmpty());
    }
}
