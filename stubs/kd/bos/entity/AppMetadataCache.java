/* Stand-in for the host platform's application metadata: an app's info by its number, whose id here is that number. */
package kd.bos.entity;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
