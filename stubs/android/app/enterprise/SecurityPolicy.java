// Stand-in for the device vendor's SecurityPolicy, which no registry serves: it keeps the banner's
// visible status and the last access date, and the administrator's banner text given when made.
package android.app.enterprise;

public class SecurityPolicy {

    private final String mRebootBannerText;
    private boolean mDodBannerVisible;
    private String mDeviceLastAccessDate;

    /** rebootBannerText is the administrator's banner text, or null for none. */
    public SecurityPolicy(String rebootBannerText) {
        mRebootBannerText = rebootBannerText;
    }

    public void setDodBannerVisibleStatus(boolean visible) {
        mDodBannerVisible = visible;
    }

    public boolean isDodBannerVisible() {
        return mDodBannerVisible;
    }

    public void setDeviceLastAccessDate(String date) {
        mDeviceLastAccessDate = date;
    }

    public String getDeviceLastAccessDate() {
        return mDeviceLastAccessDate;
    }

    public String getRebootBannerText() {
        return mRebootBannerText;
    }
}
