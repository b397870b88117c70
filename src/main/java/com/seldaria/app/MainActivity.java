/*
 * Starts the Capacitor bridge activity with four app plugins registered.
 */
package com.seldaria.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge that loads them.
        registerPlugin(CatalogJobsPlugin.class);
        registerPlugin(VendeSchedulerPlugin.class);
        registerPlugin(VendeCatalogPlugin.class);
        registerPlugin(VendeMetricsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
