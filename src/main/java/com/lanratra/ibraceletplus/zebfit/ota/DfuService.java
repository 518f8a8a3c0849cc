/*
 * Connects the Nordic DFU library's service to this app by naming NotificationActivity as the
 * activity its notification opens.
 */
package com.lanratra.ibraceletplus.zebfit.ota;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }
}
