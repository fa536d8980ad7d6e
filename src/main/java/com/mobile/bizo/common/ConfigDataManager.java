/*
 * Fetches key-value entries from remote text files on a background thread, optionally downloads a
 * file named by each entry, and stores the result as JSON in preferences.
 * downloadConfigurationAsync sets downloadInProgress under the object lock and starts a thread
 * that runs download. That thread calls fetchEntries, waits while the listener filters the entries
 * on the main looper, then runs downloadAdditionalData and persist. The flag is cleared on the
 * main looper just before the final callback, and fromSharedPreferences reads back what persist
 * wrote.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Downloads config entries and keeps them in the SharedPreferences file named after the manager.
 * <p>
 * A config list is plain text, one config file address a line. A config file is plain text, one
 * entry a line, its fields split by '|', each field 'key#value'. The lists are tried in order, and
 * the config files each names in order; the first config file that downloads and holds an entry
 * wins. When none does, the default config addresses are tried the same way.
 * <p>
 * Listener callbacks arrive on the main looper.
 */
public class ConfigDataManager {
    private static final String TAG = "ConfigDataManager";
    private static final String ENTRIES_KEY = "entries";
    /**
     * Applied to connecting and separately to each read, so it bounds a stall, not the length of a
     * whole download.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * The arrays are kept as given; fetchEntries tries configListsAddresses first and reaches
     * defaultConfigAddresses only when no list yields entries.
     */
    public static class ConfigListsAddresses {
        protected final String[] configListsAddresses;
        protected final String[] defaultConfigAddresses;

        public ConfigListsAddresses(String[] configListsAddresses, String[] defaultConfigAddresses) {
            this.configListsAddresses = configListsAddresses;
            this.defaultConfigAddresses = defaultConfigAddresses;
        }
    }

    /**
     * A file to download for each entry: the address is the entry's value under the label, the
     * file goes into dir and its path is stored in the entry under
     * {@link #getDownloadFilePersistanceLabel()}. With dropEntryOnFailure an entry whose file
     * fails to download is not kept.
     */
    public static class AdditionalDataDownloadConfiguration {
        protected final String label;
        protected final File dir;
        protected final boolean dropEntryOnFailure;

        public AdditionalDataDownloadConfiguration(String label, File dir, boolean dropEntryOnFailure) {
            this.label = label;
            this.dir = dir;
            this.dropEntryOnFailure = dropEntryOnFailure;
        }

        public String getDownloadFilePersistanceLabel() {
            // Example: label "image" stores the downloaded path under "image_filepath".
            return label + "_filepath";
        }
    }

    /**
     * Every method is called on the main looper; the worker thread blocks until
     * onConfigEntriesObtained returns.
     */
    public interface ConfigDataListener {
        /**
         * @return the entries to keep, the given list changed or another one; null keeps none and
         *         ends the download as failed
         */
        List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager configDataManager, List<Map<String, String>> entries);

        void onConfigEntriesPersisted(ConfigDataManager configDataManager, List<Map<String, String>> entries);

        void onConfigDownloadingFailed(ConfigDataManager configDataManager);
    }

    private final Context context;
    private final ConfigListsAddresses addresses;
    private final String name;
    private final List<AdditionalDataDownloadConfiguration> additionalDownloadConfigurations = new ArrayList<AdditionalDataDownloadConfiguration>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by this; it is set before the worker starts and cleared only in the final
     * main-looper callback.
     */
    private boolean downloadInProgress;
    // Kept for the service that sets it; nothing this manager does shows a notification.
    private volatile boolean disableNotification;

    public ConfigDataManager(Context context, ConfigListsAddresses addresses, String name) {
        // Keeps the application context when there is one, so the manager holds no activity alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.addresses = addresses;
        this.name = name;
    }

    public ConfigDataManager(Context context, String[] configAddresses, String name) {
        // No config lists are given, so only the addresses passed here are tried.
        this(context, new ConfigListsAddresses(new String[0], configAddresses), name);
    }

    public List<AdditionalDataDownloadConfiguration> getAdditionalDownloadConfigurations() {
        // The live list is returned: changes affect later downloads but not one already running,
        // which works on a copy.
        return additionalDownloadConfigurations;
    }

    public void setDisableNotification(boolean disableNotification) {
        this.disableNotification = disableNotification;
    }

    public synchronized boolean isDownloadInProgress() {
        return downloadInProgress;
    }

    /**
     * Starts a download on a background thread, unless one is already running.
     */
    public void downloadConfigurationAsync(final ConfigDataListener listener) {
        // The check and the set happen under one lock, so two calls at once start only one thread.
        synchronized (this) {
            if (downloadInProgress) {
                Log.i(TAG, name + ": download already in progress");
                return;
            }
            downloadInProgress = true;
        }

        // Snapshot taken on the calling thread, so the worker never iterates the list while
        // callers change it.
        final List<AdditionalDataDownloadConfiguration> configurations = new ArrayList<AdditionalDataDownloadConfiguration>(additionalDownloadConfigurations);
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(listener, configurations);
            }
        }, TAG + "-" + name).start();
    }

    private void download(final ConfigDataListener listener, List<AdditionalDataDownloadConfiguration> configurations) {
        List<Map<String, String>> entries;
        // Any exception, including one thrown by the listener or by persist, ends as
        // onConfigDownloadingFailed.
        try {
            entries = fetchEntries();
            if (entries != null) {
                final List<Map<String, String>> obtained = entries;
                // The worker blocks here until the listener has run on the main looper and
                // returned.
                entries = callOnMainLooper(new Callable<List<Map<String, String>>>() {
                    @Override
                    public List<Map<String, String>> call() {
                        return listener.onConfigEntriesObtained(ConfigDataManager.this, obtained);
                    }
                });
            }
            // A null from the listener skips the file downloads and persist, and the run reports
            // failure.
            if (entries != null) {
                entries = downloadAdditionalData(entries, configurations);
                persist(entries);
            }
        } catch (Exception e) {
            Log.e(TAG, name + ": downloading failed", e);
            entries = null;
        }

        final List<Map<String, String>> result = entries;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is cleared before the callback, so a download started from inside the
                // callback is accepted.
                synchronized (ConfigDataManager.this) {
                    downloadInProgress = false;
                }
                if (result != null) {
                    listener.onConfigEntriesPersisted(ConfigDataManager.this, result);
                } else {
                    listener.onConfigDownloadingFailed(ConfigDataManager.this);
                }
            }
        });
    }

    /**
     * Must not run on the main looper: the posted task would wait behind this call, and task.get
     * would never return.
     */
    private <T> T callOnMainLooper(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<T>(callable);
        mainHandler.post(task);
        try {
            return task.get();
        } catch (ExecutionException e) {
            // Unwraps the callable's own exception so the log shows the real cause; a thrown Error
            // stays wrapped.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /**
     * @return the entries of the first working config file, or null when there is none
     */
    private List<Map<String, String>> fetchEntries() {
        // A list that fails to download is skipped; blank lines inside a list are ignored.
        for (String listAddress : addresses.configListsAddresses) {
            String list;
            try {
                list = downloadText(listAddress);
            } catch (IOException e) {
                Log.e(TAG, name + ": config list " + listAddress + " failed", e);
                continue;
            }
            for (String line : list.split("\r?\n")) {
                String configAddress = line.trim();
                if (!configAddress.isEmpty()) {
                    List<Map<String, String>> entries = fetchConfig(configAddress);
                    if (entries != null) {
                        return entries;
                    }
                }
            }
        }

        // Reached only when no list names a config file that downloads and holds an entry.
        for (String configAddress : addresses.defaultConfigAddresses) {
            List<Map<String, String>> entries = fetchConfig(configAddress);
            if (entries != null) {
                return entries;
            }
        }
        return null;
    }

    private List<Map<String, String>> fetchConfig(String address) {
        try {
            List<Map<String, String>> entries = parseConfig(downloadText(address));
            // An empty config counts as a failure, so the next address is tried.
            if (entries.isEmpty()) {
                Log.e(TAG, name + ": config " + address + " holds no entry");
                return null;
            }
            return entries;
        } catch (IOException e) {
            Log.e(TAG, name + ": config " + address + " failed", e);
            return null;
        }
    }

    private static List<Map<String, String>> parseConfig(String text) {
        List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
        // Example: the line "id#7|note#a#b" gives {id=7, note=a#b}; a line with no usable field
        // adds no entry.
        for (String line : text.split("\r?\n")) {
            Map<String, String> entry = new LinkedHashMap<String, String>();
            for (String field : line.split("\\|")) {
                // The first '#' separates key and value; a value may hold more.
                int separator = field.indexOf('#');
                // A separator at index 0 would give an empty key, so such fields are dropped; a
                // repeated key keeps its last value.
                if (separator > 0) {
                    entry.put(field.substring(0, separator).trim(), field.substring(separator + 1).trim());
                }
            }
            if (!entry.isEmpty()) {
                entries.add(entry);
            }
        }
        return entries;
    }

    private List<Map<String, String>> downloadAdditionalData(List<Map<String, String>> entries, List<AdditionalDataDownloadConfiguration> configurations) {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        for (Map<String, String> entry : entries) {
            // Each entry is copied, so the maps the listener returned are not changed.
            Map<String, String> kept = new LinkedHashMap<String, String>(entry);
            boolean keep = true;
            for (AdditionalDataDownloadConfiguration configuration : configurations) {
                String address = kept.get(configuration.label);
                // Entries without an address under the label skip that configuration.
                if (address == null || address.isEmpty()) {
                    continue;
                }
                try {
                    File file = downloadFile(address, configuration.dir);
                    kept.put(configuration.getDownloadFilePersistanceLabel(), file.getAbsolutePath());
                } catch (IOException e) {
                    Log.e(TAG, name + ": file " + address + " failed", e);
                    // Once false it stays false; the remaining configurations are still downloaded
                    // for this entry, and without dropEntryOnFailure the entry is kept without the
                    // path key.
                    keep = keep && !configuration.dropEntryOnFailure;
                }
            }
            if (keep) {
                result.add(kept);
            }
        }
        return result;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private void persist(List<Map<String, String>> entries) throws IOException {
        JSONArray array = new JSONArray();
        for (Map<String, String> entry : entries) {
            array.put(new JSONObject(entry));
        }
        // commit writes synchronously and reports success, so a failed write throws and the run
        // reports failure instead of onConfigEntriesPersisted.
        if (!getPreferences().edit().putString(ENTRIES_KEY, array.toString()).commit()) {
            throw new IOException("Could not store the entries of " + name);
        }
    }

    /**
     * @return the entries the last successful download stored, empty when there are none
     */
    public List<Map<String, String>> fromSharedPreferences() {
        List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
        // Returns an empty list when persist has never stored anything.
        String stored = getPreferences().getString(ENTRIES_KEY, null);
        if (stored == null) {
            return entries;
        }

        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Map<String, String> entry = new LinkedHashMap<String, String>();
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    entry.put(key, object.getString(key));
                }
                entries.add(entry);
            }
        } catch (JSONException e) {
            Log.e(TAG, name + ": stored entries unreadable", e);
            // Cleared so a partly read array is never returned.
            entries.clear();
        }
        return entries;
    }

    private static HttpURLConnection connect(String address) throws IOException {
        URLConnection urlConnection = new URL(address).openConnection();
        // Non-http(s) schemes are rejected before any request is made.
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an http(s) address: " + address);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // The request is made here; only 200 passes, so a 204 or a redirect left unfollowed counts
        // as failure.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // The caller never receives the connection on this path, so it is closed here.
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + address);
        }
        return connection;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private static String downloadText(String address) throws IOException {
        HttpURLConnection connection = connect(address);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // Decoded as UTF-8 whatever charset the server declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Downloads into dir, under the MD5 of the address, through a temporary file so a failed
     * download leaves no partial file behind.
     */
    private static File downloadFile(String address, File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // The same address always maps to the same file name in dir.
        File file = new File(dir, HashHelper.calculateMD5(address));
        File part = new File(dir, file.getName() + ".part");
        HttpURLConnection connection = connect(address);
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            copy(in, out);
        } catch (IOException e) {
            part.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
        // The rename runs only after both streams are closed, so the final name only ever holds a
        // complete download.
        if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("Cannot move " + part + " to " + file);
        }
        return file;
    }
}
