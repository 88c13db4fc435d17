/*
 * Two independent checks with no shared state. One builds the premium screen over an open PIN
 * vault and inspects three of its views. The other builds the paywall with no vault set up and
 * checks that a plan row stays hidden.
 */
package settings;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import com.evnemex.activities.PaywallActivity;
import com.evnemex.activities.PremiumActivity;
import com.evnemex.photoguard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import lock.LockType;

/** The premium screens build and show the billing stand-in's offer to an unpaid user. */
@RunWith(RobolectricTestRunner.class)
public class PremiumScreensTest {

    @Test
    public void premiumScreenOffersMonthlyAndLifetimeToUnpaidUser() throws Exception {
        TestVault.create("1234", LockType.PIN);
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        Ui.idle();
        assertEquals(View.VISIBLE, premium.findViewById(R.id.not_premium_layout).getVisibility());
        assertEquals(View.GONE, premium.findViewById(R.id.premium_layout).getVisibility());
        // Two children in the segmented control, one for each plan the screen offers.
        assertEquals(2, ((ViewGroup) premium.findViewById(R.id.segmented_control)).getChildCount());
    }

    @Test
    public void paywallOpensWithoutPlansWhenTheStoreHasNone() {
        PaywallActivity paywall = Robolectric.buildActivity(PaywallActivity.class).setup().get();
        Ui.idle();
        // The plan id comes from the com.evnemex R class, not from the photoguard R used by the
        // other test.
        assertEquals(View.GONE, paywall.findViewById(com.evnemex.R.id.plan_monthly).getVisibility());
    }
}
