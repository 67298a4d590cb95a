/*
 * Checks the daily refresh end to end. The screen's start stores one set of mirror results, and
 * the test finds the alarm MainActivity scheduled. It then changes what the ping servers report,
 * fires the alarm and waits until the stored results equal the new set, reusing MainActivityTest's
 * static helpers for setup and polling.
 */
package com.cyteria.services;

import static com.cyteria.view.MainActivityTest.awaitStored;
import static com.cyteria.view.MainActivityTest.mirrors;
import static com.cyteria.view.MainActivityTest.startWith;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.cyteria.stubs.MirrorServer;
import com.cyteria.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    @Test
    public void dailyAlarmRefreshesTheStoredMirrors() throws Exception {
        MirrorServer.start();
        MirrorServer.mirrors.clear();
        MainActivity activity = startWith(mirrors("mirror-a.example", true, "mirror-c.example", false)).get();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // The alarm's pending intent must target AlarmReceiver, so firing it runs the receiver
        // rather than reopening the activity.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        MirrorServer.mirrors.clear();
        // mirror-c drops out and mirror-e appears, so an exact match of the stored map proves old
        // entries were cleared rather than merged.
        MirrorServer.mirrors.putAll(mirrors("mirror-a.example", false, "mirror-e.example", true));
        alarms.fireAlarm(alarm);
        awaitStored(activity, mirrors("mirror-a.example", false, "mirror-e.example", true));
    }
}
