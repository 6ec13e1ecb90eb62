/*
 * Row holder for an editable consignee address. The base class fills the name, phone and address
 * text, and this class wires a modify label whose click looks up this row's address and hands it
 * to the activity for editing. bindWithListener must run before a click does anything, because the
 * listener supplies the route to the activity.
 */
package app.adapter.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.LinkedList;

import app.data.ConsigneeAddress;
import app.ui.AddressListener;
import app.ui.adapter.AddressPickAdapter;
import net.renvodor.masses.AddressActivity;
import net.renvodor.masses.R;

public class AddressEditHolder extends AddressHolder implements View.OnClickListener {

    public TextView modifyView;
    public AddressPickAdapter.OnItemActionListener listener;

    public AddressEditHolder(Context context, ViewGroup parent, int layout, int pos) {
        super(context, parent, layout, pos);
        modifyView = itemView.findViewById(R.id.address_tv_modify);
        modifyView.setOnClickListener(this);
        itemView.setTag(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.address_tv_modify:
                if(this.listener != null){
                    // The listener must be an AddressListener, whose activity field gives the
                    // screen that owns the address list and its adapter.
                    AddressActivity activity = ((AddressListener) this.listener).activity;
                    LinkedList list = activity.addressAdapter.items;
                    // The address at this holder's current position is read from the activity's
                    // adapter list; null is passed when that list is null.
                    activity.modifyAddress((ConsigneeAddress) (list == null ? null : list.get(position)));
                }
                break;
            default:
        }
    }


    public void bindWithListener(int pos, ConsigneeAddress addr, AddressPickAdapter.OnItemActionListener listener){
        super.bind(pos, addr);
        // Until this is set, a click on the modify label does nothing.
        this.listener = listener;
    }
}
