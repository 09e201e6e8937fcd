/*
 * Contract for consent persistence: config, audit queue, shared prefs and the last recorded US
 * privacy string, with setters for the config and the string.
 */
package app.consent.storage;

import app.consent.audit.AuditQueue;
import app.consent.config.ConsentConfig;
import app.prefs.Prefs;
import app.storage.Storage;

public interface ConsentStore extends Storage
{
	ConsentConfig getConfig();

	AuditQueue getAuditQueue();

	String getUsPrivacyString();

	void setUsPrivacyString(String usPrivacyString);

	Prefs getSharedPrefs();

	void setConfig(ConsentConfig config);
}
