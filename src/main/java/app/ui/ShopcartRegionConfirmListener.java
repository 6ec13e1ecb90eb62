/*
 * On dialog confirm, switches the cart to the selected address's region when that region differs
 * from the app's current one. It updates the address by id, shows loading and fetches the new
 * region's data into a ServerDataCallback; otherwise it only hides the exchange-region layout.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;

public class ShopcartRegionConfirmListener implements DialogInterface.OnClickListener{
    public final ShopcartFragment fragment;

    public ShopcartRegionConfirmListener(ShopcartFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(DialogInterface dialog, int which) {
        // app.region must be non-null here, because its id is read whenever the address has a
        // zone.
        if (fragment.selectedAddress != null
                && fragment.selectedAddress.zone != null
                && (fragment.selectedAddress.zone.regionId != fragment.app.region.id)) {
            fragment.app.updateAddress(fragment.selectedAddress.id);
            int zid = fragment.selectedAddress.zone.regionId;
            fragment.setLoading(true);
            fragment.app.fetchRegionData(fragment.getActivity(), zid, 0, new ServerDataCallback(fragment));
        } else {
            fragment.exchangeRegionLayout.setVisibility(View.GONE);
        }
    }
}
