/*
 * Holds the inflated views of one address row and fills them from a ConsigneeAddress. The
 * constructor finds the name, phone and address views once, and bind refreshes their text and the
 * row position each time the row is reused.
 */
package app.adapter.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.data.ConsigneeAddress;
import net.renvodor.masses.R;

public class AddressHolder {

    public View itemView;
    public TextView nameView;
    public TextView phoneView;
    public TextView addressView;

    public int position;

    public AddressHolder(Context context, ViewGroup parent, int layout, int pos) {
        position = pos;
        LayoutInflater inflater = LayoutInflater.from(context);
        itemView = inflater.inflate(layout, parent, false);
        nameView = itemView.findViewById(R.id.address_tv_name);
        phoneView = itemView.findViewById(R.id.address_tv_phone);
        addressView = itemView.findViewById(R.id.address_tv_address);

        itemView.setTag(this);
    }

    public void bind(int pos, ConsigneeAddress addr){
        // Updating position on each bind keeps click handlers in subclasses pointing at the row
        // now shown rather than the one the view was built for.
        position = pos;
        nameView.setText(addr.consignee);
        phoneView.setText(addr.maskedPhone);
        addressView.setText(addr.address);
    }
}
