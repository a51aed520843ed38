/* Stand-in for the host platform's app metadata: every app routes to the embedded database. */
package kd.bos.entity;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }

    public static class AppInfo {
        private final String number;

        AppInfo(String number) {
            this.number = number;
        }

        public String getDbRoute() {
            return number;
        }
    }
}
