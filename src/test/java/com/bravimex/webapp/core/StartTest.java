/*
 * Smoke check of a plain launch: the bundled index.html is loaded with a bridge attached, a
 * logstat request with i=1 reaches the stats host, and getFileListing returns something.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void startLoadsThePageWithTheBridge() throws Exception {
        launch();
        assertEquals("file:///android_asset/html5/index.html", page());
        assertNotNull(bridge());
        waitFor(() -> !received("stats.vendor.example /logstat.php", "i=1").isEmpty());
        assertTrue(bridge().getFileListing() != null);
    }
}
