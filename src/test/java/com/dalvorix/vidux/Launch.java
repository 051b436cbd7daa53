package com.dalvorix.vidux;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalvorix.vidux.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (mvn -q test -Dtest=Launch): Robolectric is the app's host. This lays out the
 * host's stand-ins, starts MainActivity as Android's launcher does, and prints the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        Device.install();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Vidux home screen:");
        print(home.findViewById(android.R.id.content));
        System.out.println("Pro badge visible: " + (home.findViewById(R.id.btnProBadge).getVisibility() == View.VISIBLE));
        System.out.println("FFmpeg: " + new FFmpegHelper(home).getFFmpegVersion());
    }

    private static void print(View v) {
        if (v instanceof Button && v.getVisibility() == View.VISIBLE) System.out.println("  [" + ((Button) v).getText() + "]");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
