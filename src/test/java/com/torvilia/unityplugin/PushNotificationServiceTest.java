/*
 * Starts PushNotificationService the way the plug-in does, by calling startPushNotificationService
 * and building the service from the intent it sent, then checks its timer and the notifications it
 * posts. Rules are JSON objects made by rule; stop destroys the service and restores any time zone
 * a test changed.
 */
package com.torvilia.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelrovel.towerdefense.GameTest;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class PushNotificationServiceTest extends GameTest {
    /**
     * Saved before any test changes it, because TimeZone.setDefault acts on the whole JVM and
     * would carry over into later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private ServiceController<PushNotificationService> service;

    @After
    public void stop() {
        if (service != null) service.destroy();
        TimeZone.setDefault(zone);
    }

    private static String rule(int id, boolean open, int hour, int minute) {
        // For example rule(1, true, 21, -1) gives
        // {id:1,open:true,yy:-1,mm:-1,dd:-1,week:-1,hour:21,minute:-1,title:'t1',text:'x1'}, with
        // unquoted keys and single-quoted strings.
        return "{id:" + id + ",open:" + open + ",yy:-1,mm:-1,dd:-1,week:-1,hour:" + hour + ",minute:" + minute
                + ",title:'t" + id + "',text:'x" + id + "'}";
    }

    /** Starts the service with the intent that startPushNotificationService sends. */
    private PushNotificationService start(String json) {
        launch(null);
        new SystemUtilsOperation().startPushNotificationService(json);
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        // Kept in service so that stop can destroy it; startId 1 marks the first start command.
        service = Robolectric.buildService(PushNotificationService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    private List<Notification> posted() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    @Test
    public void matchingOpenRulePostsOnceInTheEvening() throws InterruptedException {
        // The clock reads 21 o'clock here, whatever the machine's hour.
        int offset = (21 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 36) % 24 - 12;
        // With a UTC hour of 3, offset is (21 - 3 + 36) % 24 - 12 = -6, giving GMT-06:00 and a
        // local hour of 21; offsets run from -12 to +11.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        // Half an hour away from the current minute, so rule 3 does not match now; rule 2 matches
        // the hour but is closed.
        int otherMinute = (Calendar.getInstance().get(Calendar.MINUTE) + 30) % 60;
        start("{local:[" + rule(1, true, 21, -1) + "," + rule(2, false, 21, -1) + "," + rule(3, true, -1, otherMinute) + "]}");

        // Polls for up to 200 × 10 ms, because the timer posts from its own thread.
        for (int i = 0; i < 200 && posted().isEmpty(); i++) Thread.sleep(10);
        assertEquals(1, posted().size());
        Notification first = posted().get(0);
        assertEquals("t1", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("x1", first.extras.getString(Notification.EXTRA_TEXT));
        // Waits 5.5 s more, then expects the same single notification, so the matching rule posted
        // only once.
        Thread.sleep(5500);
        assertEquals(1, posted().size());
        assertSame(first, posted().get(0));
    }

    @Test
    public void ruleLackingAKeyStartsNoTimer() {
        // A rule holding only id and open is expected to leave no timer at all.
        assertNull(start("{local:[{id:1,open:true}]}")._timer);
    }

    @Test
    public void aLaterStartCommandStopsTheEarlierTimer() {
        Timer first = start("{local:[" + rule(1, false, -1, -1) + "]}")._timer;
        // A Timer once cancelled throws IllegalStateException on schedule, so the throw below
        // proves that this second start command cancelled the first timer.
        service.startCommand(0, 2);
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }
}
