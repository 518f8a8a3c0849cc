/*
 * Acts as the short-lived target of the DFU notification. When it is the only activity in its
 * task, it starts OtaActivity with the notification's extras; in every case it finishes at once.
 */
package com.lanratra.ibraceletplus.zebfit.ota;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanratra.ibraceletplus.zebfit.OtaActivity;

@SuppressLint("NewApi")
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isTaskRoot is true only when nothing sits beneath this activity, so a task that is
        // already open is brought forward without a second OtaActivity.
        if (isTaskRoot()) {
            Intent parentIntent = new Intent(this, OtaActivity.class);
            parentIntent.putExtras(getIntent().getExtras());
            startActivity(parentIntent);
        }
        finish();
    }
}
