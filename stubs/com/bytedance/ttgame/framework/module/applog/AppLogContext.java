// Stand-in for the host SDK's app-log (device registration) context; the host sets the ids.
package com.bytedance.ttgame.framework.module.applog;

public final class AppLogContext {

    private static final AppLogContext INSTANCE = new AppLogContext();

    private volatile String serverDeviceId;
    private volatile String installId;

    private AppLogContext() {
    }

    public static AppLogContext getInstance() {
        return INSTANCE;
    }

    public String getServerDeviceId() {
        return serverDeviceId;
    }

    public void setServerDeviceId(String serverDeviceId) {
        this.serverDeviceId = serverDeviceId;
    }

    public String getInstallId() {
        return installId;
    }

    public void setInstallId(String installId) {
        this.installId = installId;
    }
}
