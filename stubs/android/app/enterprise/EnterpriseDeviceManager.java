// Stand-in for the device vendor's enterprise policy service, which no registry serves: it only
// hands out the SecurityPolicy that it was made with.
package android.app.enterprise;

public class EnterpriseDeviceManager {

    private final SecurityPolicy mSecurityPolicy;

    public EnterpriseDeviceManager(SecurityPolicy securityPolicy) {
        mSecurityPolicy = securityPolicy;
    }

    public SecurityPolicy getSecurityPolicy() {
        return mSecurityPolicy;
    }
}
