/*
 * Records audit entries about the US privacy string kept in shared prefs. start() syncs once and
 * then registers for prefs changes, and each change of the privacy key syncs again. A sync
 * compares the current prefs value, cut to 128 characters, with the last value kept in the store;
 * on a difference it saves the new value and queues an "Updated USP" entry. updateUsPrivacy queues
 * an entry on demand without comparing. Every entry point runs under this object's monitor, so
 * syncs and manual entries do not interleave.
 */
package app.consent.manager;

import androidx.annotation.NonNull;

import app.consent.audit.AuditEntry;
import app.consent.audit.AuditEntryFactory;
import app.consent.log.ConsentLogger;
import app.consent.module.HostIdentity;
import app.consent.storage.ConsentStore;
import app.log.TagLogger;
import app.prefs.Prefs;
import app.prefs.PrefsListener;
import app.util.Clock;
import app.util.StringUtils;

public final class UsPrivacyManager implements UsPrivacyController, PrefsListener {

	private static final TagLogger logger = ConsentLogger.getInstance().getTagLogger("Consent", "UsPrivacyManager");

    private final ConsentStore store;
    private final HostIdentity hostIdentity;

	private UsPrivacyManager(ConsentStore store, HostIdentity hostIdentity) {
            this.store = store;
            this.hostIdentity = hostIdentity;
    }

	/**
	 * Callers hold this object's monitor. Example: the stored value is "" and prefs hold "abc", so
	 * the store becomes "abc" and one entry is queued; a repeat notification with "abc" returns
	 * early, so no duplicate entry is made.
	 */
	private void syncUsPrivacy()
	{
		logger.debug("CheckIfStringChanged: ");
		final String usPrivacyString = readUsPrivacyString();

		final String storedUsPrivacyString = store.getUsPrivacyString();
		if (storedUsPrivacyString.equals(usPrivacyString))
			return;

		logger.debug("CheckIfStringChanged: Change Occurred, adding audit entry");

		// The new value is saved before the audit attempt, so an entry dropped for a full queue or
		// a disabled audit is not retried on the next sync.
		store.setUsPrivacyString(usPrivacyString);
		addAuditEntry("Updated USP", true, usPrivacyString);
	}

    private void addAuditEntry(@NonNull final String text, final boolean isInternal, @NonNull final String value)
    {
		// A full queue drops the entry with only a warning; nothing is buffered for later.
		if(store.getAuditQueue().isFull())
		{
			logger.warn("Could not add audit entry, audit queue is full");
			return;
		}

		// The disabled check applies only once the config is ready; before that, entries are
		// queued whatever the audit setting.
		if(store.getConfig().isReady() && !store.getConfig().getAuditConfig().isEnabled())
		{
			logger.debug("Could not add audit entry, audit is disabled");
			return;
		}

		logger.debug("Adding Audit Entry, text: " + text + ", internal: " + isInternal);

        // Each entry joins host identity, the current time and the config's policy version with
        // the given text, flag and value.
        final AuditEntry auditEntry = AuditEntryFactory.create(
			hostIdentity.getAppGuid(),
			hostIdentity.getSdkVersion(),
			Clock.now(),
			text,
			isInternal,
			value,
			store.getConfig().getPolicyVersion(),
			hostIdentity.getPlatform()
		);

		store.getAuditQueue().add(auditEntry);
	}

    public static UsPrivacyController create(@NonNull final ConsentStore store, @NonNull final HostIdentity hostIdentity)
    {
        return new UsPrivacyManager(store, hostIdentity);
    }

    /**
     * Records whatever string is current now, without comparing it to or updating the stored
     * value; only the name is cut to 128 characters here, since readUsPrivacyString already cuts
     * the value.
     */
    @Override
    public final synchronized void updateUsPrivacy(String functionName, boolean isInternal) {
        // Both the function name and the current string go through truncate with limit 128.
        addAuditEntry(StringUtils.truncate(functionName,128), isInternal, readUsPrivacyString());
    }

	@Override
	public final void onStoragePrefsChanged(final Prefs prefs, final String key)
	{
		// Putting the constant first makes a null key count as a non-match instead of throwing.
		if (!"IABUSPrivacy_String".equals(key))
			return;

		logger.debug("onStoragePrefsChanged: ");
		synchronized (this) {
			syncUsPrivacy();
		}
	}

	public final synchronized String readUsPrivacyString() {
		// A missing key reads as "", so an absent string compares equal to the initial stored
		// value and makes no entry.
		return StringUtils.truncate(store.getSharedPrefs().getString("IABUSPrivacy_String",""),128);
	}

	@Override
	public final synchronized void start() {
		syncUsPrivacy();
		store.getSharedPrefs().addListener(this);
	}

}
