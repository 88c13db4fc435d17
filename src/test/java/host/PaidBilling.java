package host;

import java.util.List;

import billing.BillingDataSource;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test only: the Play Store stand-in answers that premium is owned (billing set to paid). */
@Implements(BillingDataSource.class)
public class PaidBilling {
    @Implementation
    protected Flow<Boolean> observePurchases(List<String> skus) {
        return FlowKt.flowOf(true);
    }
}
