/*
 * Shows the reset-device layout; OK opens WiFiManActivityHomeNetwork and finishes this page, so
 * Back does not return here.
 */
package it.resis.wifiman;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import it.resis.elios4you.R;

public class WiFiManActivityDeviceReset extends Activity
{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifiman_reset_device);
    }

    public void clickOk(View v)
    {
        startActivity(new Intent(this, WiFiManActivityHomeNetwork.class));
        finish();
    }

}
