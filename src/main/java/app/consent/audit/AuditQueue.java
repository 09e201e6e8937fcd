package app.consent.audit;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;

import app.prefs.Prefs;

/**
 * Audit entries kept in order in their own prefs file (a JSON array under "entries"), at most
 * capacity of them; add drops the entry once the queue is full.
 */
public final class AuditQueue
{
    @NonNull private final Prefs prefs;
    private final int capacity;
    @NonNull private final JSONArray entries;

    AuditQueue(@NonNull final Prefs prefs, final int capacity)
    {
        this.prefs = prefs;
        this.capacity = capacity;
        JSONArray stored;
        try
        {
            stored = new JSONArray(prefs.getString("entries", "[]"));
        }
        catch (final JSONException e)
        {
            stored = new JSONArray();
        }
        this.entries = stored;
    }

    public final synchronized boolean isFull()
    {
        return entries.length() >= capacity;
    }

    public final synchronized void add(@NonNull final AuditEntry entry)
    {
        if (isFull())
            return;
        entries.put(entry.toJson());
        prefs.putString("entries", entries.toString());
    }
}
