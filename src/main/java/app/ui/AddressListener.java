/*
 * Gives the address activity to the address-pick adapter as its item-action listener; no handler
 * methods are declared here.
 */
package app.ui;

import app.ui.adapter.AddressPickAdapter;

import net.renvodor.masses.AddressActivity;

public class AddressListener implements
		AddressPickAdapter.OnItemActionListener {

	public final AddressActivity activity;

	public AddressListener(AddressActivity activity) {
		this.activity = activity;
	}
}
