/*
 * Starts MainActivity and checks the ad results a user sees: a banner of nonzero height with
 * ok2showAd set, and a privacy menu item that opens the privacy dialog. It also checks that an
 * app-open ad dialog appears after the activity stops and starts again.
 */
package lanlerel.feng.gao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;

/** The banner, the privacy item and the app-open ad. */
public class AdsTest extends UserActions {

    @Test
    public void bannerShowsOnceConsentAllowsAndPrivacyItemOpensTheForm() {
        start();
        TextView banner = (TextView) ((FrameLayout) activity.findViewById(R.id.ad_view_container)).getChildAt(0);
        assertEquals("Ad", banner.getText().toString());
        assertTrue(banner.getHeight() > 0);
        assertTrue(((MyApplication) activity.getApplication()).ok2showAd);
        assertTrue(optionsMenu().findItem(R.id.privacy_settings).isVisible());
        menu(R.id.privacy_settings);
        assertEquals("Privacy options", title(dialog()));
    }

    @Test
    public void appOpenAdShowsWhenTheAppComesBackToTheForeground() {
        start();
        assertEquals(null, dialog());
        controller.pause().stop();
        controller.start().resume();
        // The ad dialog is expected only after idle runs the queued main-looper work.
        idle();
        assertEquals("Ad", title(dialog()));
    }
}
