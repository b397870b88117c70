/*
 * Opens a fresh app and checks that three plugins answer through the bridge with the empty state
 * of a new install. It also checks that VendeMetrics is registered with the bridge.
 */
package com.seldaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void everyPluginAnswersThroughTheBridge() throws Exception {
        WebPage page = WebPage.open();
        assertEquals(0, page.data("VendeScheduler", "list", new JSONObject()).getJSONArray("records").length());
        assertFalse(page.data("VendeCatalog", "cachedConnection", new JSONObject()).getBoolean("connected"));
        assertEquals(0, page.data("CatalogJobs", "list", new JSONObject().put("scope", "tienda")).getJSONArray("jobs").length());
        assertNotNull(page.activity.get().getBridge().getPlugin("VendeMetrics"));
    }
}
