/*
 * Tests that a US-privacy manager copies changes of the "IABUSPrivacy_String" key in the default
 * shared prefs into the consent store and appends an audit entry to a JSON array kept in another
 * prefs file. Each test builds storage over the same files, starts a manager, drives the prefs or
 * calls updateUsPrivacy, then reads the audit array back. The cases cover a change recorded once,
 * a change made before start, other keys, auditing turned off by config, the 100-entry cap and
 * cutting a long issuer to 128 characters.
 */
package app.consent.manager;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.config.AppConfig;
import app.consent.config.ConsentConfigParser;
import app.consent.module.HostIdentity;
import app.consent.storage.ConsentStorage;
import app.consent.storage.ConsentStore;
import app.runtime.TaskManager;
import app.storage.StorageContext;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UsPrivacyManagerTest
{
    Application app;
    /**
     * The default shared prefs, where the consent string is written in every test.
     */
    SharedPreferences shared;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        shared = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** A fresh storage over the same files, as after a restart. */
    ConsentStore storage()
    {
        // Each call makes a new StorageContext, so whatever it reads comes from the persisted
        // files, not from an earlier store's memory.
        return ConsentStorage.create(app, AppConfig.create(TaskManager.UI), new StorageContext());
    }

    UsPrivacyController startManager(final ConsentStore store)
    {
        // "guid-1" is the value asserted as app_guid in audit entries.
        final UsPrivacyController manager = UsPrivacyManager.create(store, HostIdentity.create("guid-1", "1.0", "android"));
        manager.start();
        return manager;
    }

    /** The audit queue as ConsentStorage stores it. */
    JSONArray auditEntries() throws Exception
    {
        return new JSONArray(app.getSharedPreferences("com.kochava.consent.consent.profile.auditqueue", Context.MODE_PRIVATE)
            .getString("entries", "[]"));
    }

    @Test
    public void changedStringIsAuditedAndUnchangedIgnored() throws Exception
    {
        final ConsentStore store = storage();
        startManager(store);
        // Starting with no string set adds no entry.
        assertEquals(0, auditEntries().length());

        shared.edit().putString("IABUSPrivacy_String", "1YNN").commit();
        final JSONObject entry = auditEntries().getJSONObject(0);
        assertEquals("Updated USP", entry.getString("text"));
        assertEquals("1YNN", entry.getString("value"));
        assertEquals("guid-1", entry.getString("app_guid"));
        assertEquals("1YNN", store.getUsPrivacyString());

        // Unchanged after a restart: nothing new.
        startManager(storage());
        // Restarting with the same stored string adds nothing, so the count stays at 1.
        assertEquals(1, auditEntries().length());
    }

    @Test
    public void changeWhileNothingListenedIsRecordedAtStart() throws Exception
    {
        // Written before any manager exists, so only the comparison made at start can record it.
        shared.edit().putString("IABUSPrivacy_String", "1YYN").commit();
        startManager(storage());
        assertEquals(1, auditEntries().length());
        assertEquals("1YYN", auditEntries().getJSONObject(0).getString("value"));
    }

    @Test
    public void otherKeysAreIgnored() throws Exception
    {
        startManager(storage());
        shared.edit().putString("IABTCF_TCString", "x").commit();
        assertEquals(0, auditEntries().length());
    }

    @Test
    public void readyConfigWithAuditOffDropsEntriesButKeepsString() throws Exception
    {
        final ConsentStore store = storage();
        // A config with audit.enabled false: entries are dropped, but the string is still stored.
        store.setConfig(ConsentConfigParser.parse(new JSONObject("{\"policy_version\":\"2\",\"audit\":{\"enabled\":false}}")));
        startManager(store);
        shared.edit().putString("IABUSPrivacy_String", "1YNN").commit();
        assertEquals(0, auditEntries().length());
        // Reading through a fresh storage shows the string was persisted, not only kept in memory.
        assertEquals("1YNN", storage().getUsPrivacyString());
    }

    @Test
    public void fullQueueDropsNewEntries() throws Exception
    {
        final UsPrivacyController manager = startManager(storage());
        // 101 updates against a cap of 100: issuer0 to issuer99 are kept and issuer100 is dropped,
        // so the last entry, index 99, is "issuer99".
        for (int i = 0; i < 101; i++)
            manager.updateUsPrivacy("issuer" + i, false);
        final JSONArray entries = auditEntries();
        assertEquals(100, entries.length());
        assertEquals("issuer99", entries.getJSONObject(99).getString("text"));
    }

    @Test
    public void updateUsPrivacyCutsIssuerTo128Characters() throws Exception
    {
        final ConsentStore store = storage();
        store.setConfig(ConsentConfigParser.parse(new JSONObject("{\"policy_version\":\"3\"}")));
        final UsPrivacyController manager = startManager(store);
        // new char[200] is 200 '\0' characters, and replace turns them into 200 'x'; the entry's
        // text keeps 128 of them, and with true as the second argument the entry's value is empty.
        manager.updateUsPrivacy(new String(new char[200]).replace('\0', 'x'), true);
        final JSONObject entry = auditEntries().getJSONObject(0);
        assertEquals(128, entry.getString("text").length());
        assertEquals("", entry.getString("value"));
        // The policy version comes from the config set above.
        assertEquals("3", entry.getString("policy_version"));
    }
}
