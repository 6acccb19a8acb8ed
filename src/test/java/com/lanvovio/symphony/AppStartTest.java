/*
 * Robolectric test of the first launch. The launcher activity must be the sign-in screen, and Try
 * Demo must lead to the main screen with at least three thermostat pages.
 */
package com.lanvovio.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensSignInThenDemoShowsThermostats() {
        Device device = new Device();
        device.launch();
        device.top(LoginActivity.class);

        device.click(R.id.demoButton);
        device.settle(3000);

        AWLActivity main = device.top(AWLActivity.class);
        // The demo fills the pager with at least three thermostats.
        assertTrue(main.pagerAdapter.getCount() >= 3);
        // The title bar names the thermostat on the page currently shown.
        assertEquals(main.pagerAdapter.listData.get(main.mPager.getCurrentItem()).name,
                main.title);
    }
}
