/*
 * Finishes AddressAddActivity once a delete request gets any reply body. On an empty reply it
 * sends the delete again, counting tries in the response's httpCode, and shows a long error toast
 * when the count runs out.
 */
package app.ui;

import android.widget.Toast;

import app.data.ApiResponse;
import app.net.http.HttpUtils;

import net.renvodor.masses.AddressAddActivity;
import net.renvodor.masses.R;

/**
 * Any non-empty reply closes the activity. An empty reply calls deleteAddress again with the same
 * addressId and a raised try count, only while the count is below 3.
 */
public class AddressDeleteCallback implements HttpUtils.ResultCallback {

	public final AddressAddActivity activity;
	public final int addressId;

	@Override
	public void onResult(ApiResponse res) {
		if (res.body == null || res.body.isEmpty()) {
			// Counts 0, 1 and 2 retry, so a first call made with count 0 sends at most four
			// requests before the error toast.
			if (res.httpCode < 3) {
				activity.showToastRes(R.string.server_try_again, Toast.LENGTH_SHORT);
				// The pre-increment writes the raised count back into res before passing it on,
				// and the next reply carries that count in its httpCode.
				AddressAddActivity.deleteAddress(activity, addressId, ++res.httpCode);
			} else {
				activity.showToastRes(R.string.server_data_error, Toast.LENGTH_LONG);
			}
			return;
		}

		activity.finish(); // address deleted
	}

	public AddressDeleteCallback(AddressAddActivity activity, int addressId) {
		this.activity = activity;
		this.addressId = addressId;
	}
}
