/*
 * Initialises the RPN API when the process starts; an RpnApiException is shown to the user as a
 * long toast instead of stopping startup.
 */
package com.calronix.coloring.dora;

import android.app.Application;
import android.widget.Toast;

import com.prisatro.android.sdk.v3.RpnApi;

public class ColoringApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        
        try {
            RpnApi.init(this);
        } catch (RpnApi.RpnApiException e) {
            Toast.makeText(this, "Couldn't initialize RPN API: "+e.toString(), Toast.LENGTH_LONG).show();
        }
    }
    
}
