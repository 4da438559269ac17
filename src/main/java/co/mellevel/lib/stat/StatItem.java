package co.mellevel.lib.stat;

import android.content.Context;
import android.os.Bundle;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * An event held back while out of session, in the stat_cache table. Its parameters are kept as a
 * JSON object in event_value.
 */
@Entity(tableName = "stat_cache")
public class StatItem {

    /**
     * 0 until inserted, so the database assigns the id.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "event_id")
    public String eventId;

    @ColumnInfo(name = "event_value")
    public String eventValue;

    public StatItem() {
    }

    public void setParams(Map<String, String> params) {
        // A null map stores a null event_value, and logEvent then sends the event with no
        // parameters.
        eventValue = params == null ? null : new JSONObject(params).toString();
    }

    /**
     * Sends the event with its parameters to analytics; called when it is replayed in a session.
     */
    public void logEvent(Context context) {
        Bundle bundle = null;
        if (eventValue != null) {
            try {
                JSONObject json = new JSONObject(eventValue);
                bundle = new Bundle();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Every value goes in as a string, matching the string map setParams stores.
                    bundle.putString(key, json.optString(key));
                }
            } catch (JSONException e) {
                // A stored value that no longer parses is still sent, just without parameters.
                bundle = null;
            }
        }
        // The default Firebase app must exist before getInstance; this is a replay path that may
        // run early.
        FirebaseApp.initializeApp(context.getApplicationContext());
        FirebaseAnalytics.getInstance(context).logEvent(eventId, bundle);
    }
}
