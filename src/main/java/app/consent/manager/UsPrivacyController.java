package app.consent.manager;

/**
 * Contract for recording US privacy string updates as audit entries.
 */
public interface UsPrivacyController {
	//Adds an audit entry together with the current US privacy string
	void updateUsPrivacy(String functionName, boolean isInternal);

	//Method that begins the function of USP string update recording
	void start();
}
