/*
 * Manages the downloaded promotion config: it turns stored config entries into a PromotionData,
 * schedules an alarm for shortly after the promotion starts, and builds the notification shown for
 * it. Every listener set on it is wrapped. When content arrives, TrueTime is initialized unless an
 * outer listener handles the entries instead. Once entries are persisted, the trusted time is
 * saved and the notification rescheduled, unless it was already shown for that promotion.
 * Per-config state (the last true time and the shown flags) lives in a SharedPreferences file
 * named from the config id. The class is Parcelable so the downloading job service can recreate
 * it.
 */
package com.mobile.bizo.promotion;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;

import com.firebase.jobdispatcher.JobService;
import com.instacart.library.truetime.TrueTime;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.content.ContentDataListener;
import com.mobile.bizo.content.ContentHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PromotionContentHelper extends ContentHelper implements Parcelable {
    private static final String NOTIFICATION_CHANNEL_ID = "Promotion";

    public static final String START_LABEL = "start";
    public static final String END_LABEL = "end";
    public static final String SKU_LABEL = "sku";
    public static final String ENTRY_TEXT_LABEL = "text";
    public static final String TIMEZONE_LABEL = "timezone";
    public static final String HASH_LABEL = "hash";

    protected static final String LAST_TRUE_TIME_KEY = "LTT";
    protected static final String NOTIFICATION_SHOWED_PREFIX_KEY = "notificationShowed_";

    private static final long serialVersionUID = 1;

    /**
     * Default promotion handling for config events; it carries no state, so parceling writes and
     * reads nothing.
     */
    public static class PromotionContentDataListener implements ContentDataListener {

        @Override
        public List<Map<String, String>> onContentObtained(Context context, ConfigDataManager configDataManager, List<Map<String, String>> dataEntries) {

            try {
                // Starts TrueTime's network time sync so TrueTime.now can later return trusted
                // time; on failure the entries still pass through unchanged, and saveLastTrueTime
                // falls back to the device clock.
                TrueTime.build().initialize();
            } catch(IOException e) {
                Log.e("PromotionContentHelper", "TrueTime init failed", e);
            }

            return dataEntries;
        }

        @Override
        public void onContentPersisted(Context context, ConfigDataManager configDataManager, List<Map<String, String>> dataEntries) {

            PromotionContentHelper promotionContentHelper = ((AppLibraryApp)context.getApplicationContext()).getPromotionContentHelper();
            PromotionData promotionData = ((AppLibraryApp)context.getApplicationContext()).getPromotionData();

            // if notification for this promotion was already showed there is no need to make another true time query and reschedule another notification
            if(promotionContentHelper != null && promotionData != null
                    && !promotionContentHelper.getNotificationShowed(context, promotionData)) {
                // The trusted time is saved before scheduling, but the alarm delay itself is
                // computed from the device clock.
                promotionContentHelper.saveLastTrueTime(context);
                promotionContentHelper.schedulePromotionNotification(context, promotionData);
            }
        }

        @Override
        public void onConfigDownloadingFailed(Context context, ConfigDataManager configDataManager) {}

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {}

        public static final Parcelable.Creator<PromotionContentDataListener> CREATOR = new Creator<PromotionContentDataListener>() {
            @Override
            public PromotionContentDataListener createFromParcel(Parcel source) {
                return new PromotionContentDataListener(source);
            }

            @Override
            public PromotionContentDataListener[] newArray(int size) {
                return new PromotionContentDataListener[size];
            }
        };

        public PromotionContentDataListener(Parcel src) {}

        public PromotionContentDataListener() {}
    }

    public PromotionContentHelper(int configId) {
        super(configId, new PromotionManagerFactory());

        // Passing null still installs the default promotion listener through the override below.
        setContentDataListener(null);
    }

    public PromotionContentHelper(Parcel src) {
        super(src);

        setContentDataListener(null);
    }

    public static final Parcelable.Creator<PromotionContentHelper> CREATOR = new Creator<PromotionContentHelper>() {
        @Override
        public PromotionContentHelper createFromParcel(Parcel source) {
            return new PromotionContentHelper(source);
        }

        @Override
        public PromotionContentHelper[] newArray(int size) {
            return new PromotionContentHelper[size];
        }
    };

    @Override
    public void setContentDataListener(ContentDataListener dataListener) {
        // A non-null outer listener is called first. For obtained content it replaces the default
        // handling, while for persisted content and download failures the default handling still
        // runs afterwards.
        super.setContentDataListener(new PromotionContentDataListener() {

            @Override
            public List<Map<String, String>> onContentObtained(Context context, ConfigDataManager configDataManager, List<Map<String, String>> dataEntries) {
                if(dataListener != null) {
                    return dataListener.onContentObtained(context, configDataManager, dataEntries);
                }
                return super.onContentObtained(context, configDataManager, dataEntries);
            }

            @Override
            public void onContentPersisted(Context context, ConfigDataManager configDataManager, List<Map<String, String>> dataEntries) {
                if(dataListener != null) {
                    dataListener.onContentPersisted(context, configDataManager, dataEntries);
                }
                super.onContentPersisted(context, configDataManager, dataEntries);
            }

            @Override
            public void onConfigDownloadingFailed(Context context, ConfigDataManager configDataManager) {
                if(dataListener != null) {
                    dataListener.onConfigDownloadingFailed(context, configDataManager);
                }
                super.onConfigDownloadingFailed(context, configDataManager);
            }
        });
    }

    private SharedPreferences getSharedPreferences(Context context) {
        // Each config id gets its own preferences file, so shown flags and the saved time don't
        // mix between configs.
        return context.getSharedPreferences(CONTENT_PREFERENCES_NAME_PREFIX + this.id, Context.MODE_PRIVATE);
    }

    @Override
    protected String getContentDownloadingJobTag() {
        return PromotionContentHelper.class.getSimpleName();
    }

    @Override
    protected Class<? extends JobService> getContentDownloadingJobService() {
        return PromotionDownloadingService.class;
    }

    public void saveLastTrueTime(Context context) {
        Date lastTrueTime = new Date();

        try {
            // If TrueTime.now throws, for example because initialization did not complete, the
            // device time set above is stored instead.
            lastTrueTime = TrueTime.now();
        } catch(RuntimeException e) {
            Log.e("PromotionContentHelper", "promotion truetime failed", e);
        }
        getSharedPreferences(context).edit().putLong(LAST_TRUE_TIME_KEY, lastTrueTime.getTime()).commit();
    }

    public Date loadLastTrueTime(Context context) {
        // Returns the epoch (0 ms) when no time was ever saved.
        long lastTrueTimeMs = getSharedPreferences(context).getLong(LAST_TRUE_TIME_KEY, 0);
        return new Date(lastTrueTimeMs);
    }

    public void setNotificationShowed(Context context, PromotionData promotionData, boolean value) {
        // Keyed by the start date string, so a promotion with a new start date starts unflagged,
        // while reparsing the same promotion keeps its flag.
        getSharedPreferences(context).edit().putBoolean(NOTIFICATION_SHOWED_PREFIX_KEY + promotionData.getStartDateStr(), value).commit();
    }

    public boolean getNotificationShowed(Context context, PromotionData promotionData) {
        return getSharedPreferences(context).getBoolean(NOTIFICATION_SHOWED_PREFIX_KEY + promotionData.getStartDateStr(), false);
    }

    /**
     * Entries that throw or fail isValid are skipped; only the first valid entry is returned, or
     * null if there are no entries or none is valid.
     */
    public PromotionData parseDataFromConfig(Application application) {
        ConfigDataManager configDataManager = getContentDataManager(application);
        List<PromotionData> promoList = new ArrayList<PromotionData>();
        for(Map<String, String> rawData : configDataManager.fromSharedPreferences()) {
            try {
                String startDateStr = rawData.get(START_LABEL);
                String endDateStr = rawData.get(END_LABEL);
                String timezone = rawData.get(TIMEZONE_LABEL);
                String sku = rawData.get(SKU_LABEL);
                String hash = rawData.get(HASH_LABEL);
                String defaultText = rawData.get(ENTRY_TEXT_LABEL);
                // Collects every per-language variant of the entry text key.
                Map<String, String> textPerLang = createLanguageMap(ENTRY_TEXT_LABEL, rawData);
                PromotionData data = new PromotionData(startDateStr, endDateStr, timezone, sku, defaultText, textPerLang, hash);
                if(data.isValid()) {
                    promoList.add(data);
                }
            } catch (Throwable t) {
                Log.e("PromotionContentHelper", "Failed to create downloaded promotion data", t);
            }
        }

        return promoList.isEmpty()? null : promoList.get(0);
    }

    /**
     * Keys that begin with key are stored under the remainder: with key "text", an entry "text"
     * lands under "" and "textde" under "de". Any other key sharing that prefix is picked up too.
     */
    private Map<String, String> createLanguageMap(String key, Map<String, String> rawData) {
        Map<String, String> result = new HashMap<String, String>();
        for(Map.Entry<String, String> e : rawData.entrySet()) {
            if(e.getKey().startsWith(key)) {
                result.put(e.getKey().substring(key.length()), e.getValue());
            }
        }
        return result;
    }

    public void schedulePromotionNotification(Context context, PromotionData promotionData) {
        Intent intent = new Intent(context, PromotionNotificationPublisher.class);

        // A fixed request code with the same intent makes this PendingIntent match the one from
        // any earlier call. With FLAG_UPDATE_CURRENT, the new alarm then replaces the previous one
        // instead of adding another.
        int promoNtId = 4238;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, promoNtId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // fire a few minutes after the promotion starts, but no sooner than five seconds from now
        long minutesInterval = 5;
        // Worked example: a start 10 minutes ahead gives 600000 + 300000 = 900000 ms, so the alarm
        // fires 15 minutes from now. A start an hour ago gives -3600000 + 300000, which is
        // negative, so the 5000 ms floor applies.
        long duration = Math.max(5000, promotionData.getStartDate().getTime() - System.currentTimeMillis() + 60000*minutesInterval);
        long time = System.currentTimeMillis()+duration;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device; the alarm is delivered as a
        // broadcast to PromotionNotificationPublisher.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
    }

    public void showPromotionNotification(Context context, PromotionData promotionData, PromotionNotificationData data) {
        // Mutates the caller's click intent so a tap starts it as a launcher launch in a new task
        // that replaces any existing one.
        data.clickIntent.setAction(Intent.ACTION_MAIN);
        data.clickIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        data.clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means later notifications reuse this
        // PendingIntent and overwrite its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, data.clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Before Lollipop the full-color icon serves as the small icon. From Lollipop on, a
        // silhouette small icon is used and the full-color icon goes in as the large icon.
        boolean showUnicolorPromoIcon = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(showUnicolorPromoIcon ? data.iconResId : data.silhouetteIconResId)
                .setContentTitle(context.getString(data.titleResId))
                .setContentText(promotionData.getText(context))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND);

        if (!showUnicolorPromoIcon) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), data.iconResId));
        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O a notification needs a channel; creating the same channel id again on
        // later calls does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
            notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The caller's notificationId decides whether this replaces an earlier promotion
        // notification or adds a new one.
        notificationManager.notify(data.notificationId, notificationBuilder.build());
    }

    /**
     * Caller-supplied resources and ids for the promotion notification, fixed once built.
     */
    public static class PromotionNotificationData {
        public final Intent clickIntent;
        public final int iconResId;
        public final int silhouetteIconResId;
        public final int titleResId;
        public final int notificationId;

        public PromotionNotificationData(Intent clickIntent, int iconResId, int silhouetteIconResId, int titleResId, int notificationId) {
            this.clickIntent = clickIntent;
            this.iconResId = iconResId;
            this.silhouetteIconResId = silhouetteIconResId;
            this.titleResId = titleResId;
            this.notificationId = notificationId;
        }
    }
}
