/*
 * Tests the promotion flow end to end: a local HTTP server serves a config text, the download job
 * fetches it, and the app stores promotions, sets an alarm and posts a notification. The App
 * subclass sends the app to that server and lets notifications through. Each test sets the served
 * text with download, which runs the job until its service stops itself. The test then checks the
 * stored PromotionData, the next alarm from the shadow AlarmManager, and notifications after fire
 * sends that alarm's PendingIntent.
 */
package com.mobile.bizo.promotion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import bizo.old.face.EyeColorApp;
import bizo.old.face.MenuActivity;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.content.ContentJobs;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(application = PromotionTest.App.class)
public class PromotionTest {
    public static class App extends EyeColorApp {
        @Override
        protected String[] getPromotionConfigAddresses() {
            // HOMECLOUD_IP is read on each call, so this points at the port that startServer
            // stores once the server is bound.
            return new String[] { "http://" + HOMECLOUD_IP + "/promo.txt" };
        }

        @Override
        public PromotionContentHelper.PromotionNotificationData getPromotionNotificationData() {
            // The tests later look up notification id 77 and expect the ok string as its title.
            return new PromotionContentHelper.PromotionNotificationData(new Intent(this, MenuActivity.class),
                    android.R.drawable.star_on, android.R.drawable.star_off, android.R.string.ok, 77);
        }

        @Override
        public boolean canShowPromotionNotification() {
            return true;
        }
    }

    static HttpServer server;
    /**
     * Volatile because the server's handler thread reads the text that the test thread writes in
     * download.
     */
    static volatile String config;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so parallel runs do not clash.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/promo.txt", ex -> {
            // download sets config before the job runs; a request while it is still null would
            // throw in this handler.
            byte[] body = config.getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The port is only known once the server is bound, so the address is built here rather
        // than in App.
        AppLibraryApp.HOMECLOUD_IP = "127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    static String date(long time, String timezone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // Any zone other than "utc", such as "local" or "mars", is formatted in the JVM's default
        // zone.
        if (timezone.equals("utc")) {
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        return format.format(new Date(time));
    }

    /** A config line whose hash is right for its fields. */
    static String entry(String start, String end, String timezone, String text) {
        // The hash covers start, end, timezone and the fixed sku, so changing any of them, or
        // putting "0" before the hash, makes the entry fail.
        String hash = HashHelper.calculateMD5(start + "890asdjk" + end + "xaks09d" + timezone + "zxvcrpk9" + "sku1");
        return "start#" + start + "|end#" + end + "|timezone#" + timezone + "|sku#sku1|text#" + text + "|hash#" + hash + "\n";
    }

    /**
     * Formats both times in the zone the entry names, so the text matches its timezone field.
     */
    static String entry(long start, long end, String timezone, String text) {
        return entry(date(start, timezone), date(end, timezone), timezone, text);
    }

    /** Serves the config, opens the job's window and runs the service it starts until the job ends. */
    void download(String served) throws Exception {
        config = served;
        ContentJobs.run(PromotionDownloadingService.class);
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(AlarmManager.class));
    }

    /** Fires the scheduled alarm as the system would. */
    void fire() throws Exception {
        // The earliest scheduled alarm is fired, then the looper is idled so its broadcast is
        // handled before the asserts.
        alarms().peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void servedPromotionNotifiesOnceWhileActive() throws Exception {
        long now = System.currentTimeMillis(), start = now - 60000, end = now + 86400000;
        // The first entry's hash is spoiled, so only the second, which started a minute ago, can
        // become the promotion.
        download(entry(now, end, "local", "Wrong hash").replace("hash#", "hash#0")
                + entry(start, end, "local", "Sale %start - %end"));

        PromotionData data = app().getPromotionData();
        assertEquals("sku1", data.getSku());
        long at = alarms().peekNextScheduledAlarm().getTriggerAtMs();
        // The alarm is expected five minutes after the stored start, within three seconds.
        assertEquals(data.getStartDate().getTime() + 5 * 60000, at, 3000);

        fire();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app().getSystemService(NotificationManager.class));
        assertEquals(1, notifications.size());
        Notification notification = notifications.getNotification(77);
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        // The %start and %end placeholders are expected as short date-time text in the default
        // locale.
        assertEquals("Sale " + df.format(data.getStartDate()) + " - " + df.format(data.getEndDate()),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app().getString(android.R.string.ok), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        ((NotificationManager) app().getSystemService(NotificationManager.class)).cancelAll();
        // After the notification is cleared, a second alarm posts nothing, so a promotion is shown
        // only once.
        fire();
        assertEquals(0, notifications.size());
    }

    @Test
    public void futurePromotionWaitsAndBootSchedulesItAgain() throws Exception {
        long start = System.currentTimeMillis() + 2 * 86400000L;
        download(entry(start, start + 86400000, "utc", "Soon"));
        // The served dates carry no milliseconds, so start is rounded down: 1234567 ms becomes
        // 1234000, plus 300000 for five minutes.
        assertEquals(start / 1000 * 1000 + 5 * 60000, alarms().peekNextScheduledAlarm().getTriggerAtMs(), 3000);
        // Firing before the start shows nothing but keeps an alarm, which the next lines read.
        fire();
        assertEquals(0, shadowOf((NotificationManager) app().getSystemService(NotificationManager.class)).size());

        PendingIntent operation = alarms().peekNextScheduledAlarm().operation;
        ((AlarmManager) app().getSystemService(AlarmManager.class)).cancel(operation);
        // The alarm is cancelled first, so only the boot can set it again.
        assertNull(alarms().peekNextScheduledAlarm());
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(start / 1000 * 1000 + 5 * 60000, alarms().peekNextScheduledAlarm().getTriggerAtMs(), 3000);
        // The boot also restarted the download job (too soon after the last: it only reschedules)
        download(entry(start, start + 86400000, "utc", "Soon"));
    }

    @Test
    public void invalidEntriesGiveNoPromotion() throws Exception {
        // Each entry is bad in one way: a spoiled hash, a date that cannot be parsed, or an
        // unknown timezone.
        long now = System.currentTimeMillis(), end = now + 86400000;
        download(entry(now, end, "local", "Hash").replace("hash#", "hash#0")
                + entry("tomorrow", date(end, "local"), "local", "Date")
                + entry(date(now, "local"), date(end, "local"), "mars", "Zone"));
        // All three lines are still stored, but none becomes a promotion and no alarm is set.
        assertEquals(3, app().getPromotionManager().fromSharedPreferences().size());
        assertNull(app().getPromotionData());
        assertNull(alarms().peekNextScheduledAlarm());
    }
}
