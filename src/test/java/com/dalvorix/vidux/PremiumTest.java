/*
 * Checks the paid and unpaid paths of the app. Without Play Billing, buy and restore only show a
 * toast and leave the user unpaid. In the convert screen, the Pro-only mkv chip opens a gate
 * dialog, and each of its three buttons is tested: cancel, upgrade and watch ad. Once
 * ProFeatureHelper.setPremium marks the user premium, the home screen has no badge and no ads, the
 * premium screen shows its owned state, and the Pro chip takes a click with no dialog. The @After
 * hook undoes the global ad switch that setPremium leaves behind.
 */
package com.dalvorix.vidux;

import static com.dalvorix.vidux.VideoToolsTest.chip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Premium, the Pro gate and ads. Only these tests make anyone premium, by code. */
public class PremiumTest extends AppTest {

    @After
    public void turnAdsBackOn() throws Exception {
        // setPremium(true) switches ads off for the whole process; later tests start unpaid.
        Field f = AdHelper.class.getDeclaredField("adsDisabled");
        // The flag is static and reached by reflection: setAccessible lets the write through
        // whatever its access modifier, and null is the target because no instance is involved.
        f.setAccessible(true);
        f.set(null, false);
    }

    @Test
    public void buyAndRestoreFailWithoutPlayAndNothingChanges() {
        PremiumActivity p = Flow.open(PremiumActivity.class);
        Flow.click(p, R.id.btnBuyPremium);
        // The toast text doubles as the assertion message, so a failure prints what was shown
        // instead.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Billing unavailable"));
        Flow.click(p, R.id.btnRestore);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Billing unavailable"));
        // A failed purchase must leave premium off and the screen in its unpaid state: the owned
        // panel hidden and the buy button shown.
        assertFalse(ProFeatureHelper.isPremium(p));
        assertEquals(View.GONE, p.findViewById(R.id.layoutAlreadyPremium).getVisibility());
        assertEquals(View.VISIBLE, p.findViewById(R.id.btnBuyPremium).getVisibility());
    }

    @Test
    public void proChipOpensTheGateAndItsThreeButtons() {
        VideoConvertActivity a = Flow.open(VideoConvertActivity.class);
        ChipGroup formats = a.findViewById(R.id.chipGroupFormat);

        // Clicking the locked chip shows the gate without selecting it: mp4 stays the checked
        // format behind the dialog.
        chip(formats, "mkv").performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(chip(formats, "mp4").isChecked());
        // The negative button only dismisses; no activity is started.
        Flow.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());

        chip(formats, "mkv").performClick();
        // The positive button leads to PremiumActivity.
        Flow.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PremiumActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A double tap on Watch Ad starts two loads; once they fail no loader is left up.
        chip(formats, "mkv").performClick();
        // The first tap goes straight to the neutral button and the second through Flow on the
        // same button, giving the double tap. AdLoadCallback.failLater posts each failure to the
        // main looper, and every dialog shown must end closed.
        Button watch = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL);
        watch.performClick();
        Flow.pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
        // With no reward earned, the format choice rolls back: mp4 checked, mkv not.
        assertEquals("Ad not available. Check your connection.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(chip(formats, "mp4").isChecked());
        assertFalse(chip(formats, "mkv").isChecked());
    }

    @Test
    public void premiumHidesAdsBadgeAndLocks() {
        // Premium is set on the application before any screen opens, so each activity sees it from
        // creation.
        ProFeatureHelper.setPremium(org.robolectric.RuntimeEnvironment.getApplication(), true);
        MainActivity home = Flow.open(MainActivity.class);
        assertEquals(View.GONE, home.findViewById(R.id.btnProBadge).getVisibility());
        // Zero children in both containers means no banner view was added at all.
        assertEquals(0, ((FrameLayout) home.findViewById(R.id.adContainerTop)).getChildCount());
        assertEquals(0, ((FrameLayout) home.findViewById(R.id.adContainerBottom)).getChildCount());

        PremiumActivity p = Flow.open(PremiumActivity.class);
        assertEquals(View.VISIBLE, p.findViewById(R.id.layoutAlreadyPremium).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.btnBuyPremium).getVisibility());

        VideoConvertActivity a = Flow.open(VideoConvertActivity.class);
        Chip mkv = chip(a.findViewById(R.id.chipGroupFormat), "mkv");
        mkv.performClick();
        // Null means no dialog was shown at any point in this test, so the gate was skipped rather
        // than opened and closed.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(mkv.isChecked());
    }
}
