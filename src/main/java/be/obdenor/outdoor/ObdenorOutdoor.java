/*
 * Launch activity of the app: on creation it loads the start page named in the Cordova
 * configuration.
 */
package be.obdenor.outdoor;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class ObdenorOutdoor extends CordovaActivity 
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
