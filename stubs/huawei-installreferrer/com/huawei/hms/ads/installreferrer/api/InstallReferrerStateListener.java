/*
 * Stand-in for Huawei's install-referrer client (com.huawei.hms:ads-installreferrer, served
 * only by Huawei's own repository), which the Branch SDK links against. This machine has no
 * Huawei AppGallery, so the service always answers that it is unavailable, as it does on a
 * device without it. Only the members Branch calls.
 */
package com.huawei.hms.ads.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
