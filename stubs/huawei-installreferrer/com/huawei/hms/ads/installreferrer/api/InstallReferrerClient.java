/*
 * Stand-in for Huawei's install-referrer client (com.huawei.hms:ads-installreferrer, served
 * only by Huawei's own repository), which the Branch SDK links against. This machine has no
 * Huawei AppGallery, so the service always answers that it is unavailable, as it does on a
 * device without it. Only the members Branch calls.
 */
package com.huawei.hms.ads.installreferrer.api;

import android.content.Context;

public class InstallReferrerClient {
    /** The response code for a device without the AppGallery referrer service. */
    public static final int SERVICE_UNAVAILABLE = 1;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        listener.onInstallReferrerSetupFinished(SERVICE_UNAVAILABLE);
    }

    public void endConnection() {
    }

    public ReferrerDetails getInstallReferrer() {
        throw new IllegalStateException("not connected");
    }

    public static class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }
}
