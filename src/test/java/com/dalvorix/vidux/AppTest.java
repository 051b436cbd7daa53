package com.dalvorix.vidux;

import com.dalvorix.vidux.host.Device;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every test runs on a host laid out as a phone with the app installed and media allowed. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before
    public void installHost() {
        Device.install();
        Device.answerPermissions(true);
    }
}
