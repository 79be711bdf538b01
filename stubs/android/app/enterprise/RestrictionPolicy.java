/*
 * Stand-in for Samsung's RestrictionPolicy (see EnterpriseDeviceManager): keeps the S Voice setting it is given.
 */
package android.app.enterprise;

public class RestrictionPolicy {
	public boolean sVoiceAllowed = true;

	public boolean allowFactoryReset(boolean allow) {
		EnterpriseDeviceManager.enforceLicense();
		return true;
	}

	public boolean allowSVoice(boolean allow) {
		EnterpriseDeviceManager.enforceLicense();
		sVoiceAllowed = allow;
		return true;
	}

	public boolean allowStatusBarExpansion(boolean allow) {
		EnterpriseDeviceManager.enforceLicense();
		return true;
	}
}
