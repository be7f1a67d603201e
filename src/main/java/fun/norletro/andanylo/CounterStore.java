/*
 * Keeps per-key tap counters in one JSON document that is read lazily from SharedPreferences under
 * a string-resource key. If nothing is stored, it creates a fresh document with a random UUID id,
 * a millisecond timestamp, os set to android and an empty data object. incrementCounter raises a
 * count in data and writes the whole document back once more than 200 increments are pending.
 * flush writes the document and drops the in-memory copy, and clear deletes the stored entry. Only
 * getInstance is synchronized, so the other methods share unguarded state.
 */
package fun.norletro.andanylo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Хранит счетчики в памяти. Сохраняет их в SharedPreferences каждые 200 обновлений счетчиков
 * или при вызове flush. Возвращает json представление сохраненных счетчиков
 * или пустую строку если их нет.
 */
public class CounterStore {

    /**
     * Only the first getInstance call's context and preferences are used; later arguments are
     * ignored.
     */
    private static CounterStore instance;

    private final static String TAG = CounterStore.class.getSimpleName();
    private final Context context;
    private SharedPreferences prefs;
    private JSONObject cache;
    private JSONObject counters;
    /**
     * Increments since the last write; each write and each clear resets it to zero.
     */
    private int pendingUpdates;

    private CounterStore(Context context, SharedPreferences sharedPreferences) {
        this.context = context;
        this.prefs = sharedPreferences;
        this.cache = null;
        this.pendingUpdates = 0;
    }

    public static synchronized CounterStore getInstance(Context context, SharedPreferences sharedPreferences) {
        if (instance == null) {
            instance = new CounterStore(context, sharedPreferences);
        }
        return instance;
    }

    private void ensureLoaded(){

        if (cache == null){

            try {

                String stored = readFromPrefs();

                // readFromPrefs defaults to an empty string, so empty means no document has been
                // stored yet.
                if (stored.isEmpty()) {

                    StringBuilder sb = new StringBuilder();

                    String id = UUID.randomUUID().toString();
                    long timestamp = System.currentTimeMillis();
                    sb.append("{\"id\":\"");
                    sb.append(id);
                    sb.append("\",\"timestamp\":");
                    sb.append(timestamp);
                    sb.append(",\"os\":\"android\",");
                    sb.append("\"data\":{}}");

                    stored = sb.toString();

                }

                cache = new JSONObject(stored);
                // counters is the object nested inside cache, so puts into it appear in
                // cache.toString() when saved.
                counters = cache.getJSONObject("data");

            } catch (Exception ex){
                AppLogger.warn(TAG, "Error loading local taps:" + ex.getMessage());
            }

        }

    }

    private void clearStored(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(context.getResources().getString(R.string.pref_memes_records));
        editor.commit();
        cache = null;
        pendingUpdates = 0;
    }

    private void writeToPrefs(String data) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getResources().getString(R.string.pref_memes_records), data);
        editor.commit();
        pendingUpdates = 0;
    }

    protected void clear(){
        clearStored();
    }

    /**
     * After the write, nulling cache makes ensureLoaded re-read the stored document, which keeps
     * its id.
     */
    protected void flush(){
        saveCounters();
        cache = null;
    }

    protected String readFromPrefs() {
        return prefs.getString(context.getResources().getString(R.string.pref_memes_records), "");
    }

    protected void saveCounters() {
        if (cache != null) {
            try {
                writeToPrefs(cache.toString());
            } catch (Exception e){

            }
        }
    }

    public void incrementCounter(String key){
        try {
            ensureLoaded();
            long val;
            try {
                // A missing key or a non-numeric value throws JSONException, so the count restarts
                // at 0 and the first increment stores 1.
                val = counters.getLong(key);
            } catch (JSONException e) {
                val = 0l;
            }
            counters.put(key, ++val);
            pendingUpdates ++;
            // The test is strictly greater than 200, so the save happens on the 201st increment
            // since the last write; resetting first restarts the count even if the write then
            // fails.
            if (pendingUpdates > 200){
                pendingUpdates = 0;
                saveCounters();
            }

        } catch (Exception e) {
            AppLogger.error(TAG, "updateCounters" + e.getMessage());
        }

    }

}
