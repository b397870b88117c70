/*
 * Stand-in for the phone's WebView service-worker controller, which Robolectric lacks (it has no
 * WebView provider). Capacitor's bridge only hands it a client, so an instance that keeps that
 * client is enough for the app's code to run.
 */
package com.seldaria.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            private ServiceWorkerClient client;

            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

            @Override public void setServiceWorkerClient(ServiceWorkerClient value) { client = value; }
        };
    }
}
