/*
 * Adapts a list of BankBean rows for a spinner, showing each bank's name. The closed view reuses
 * the base adapter's row from the constructor's resource id and sets its text to black. Each
 * drop-down row is inflated fresh from spinnertitle. data is the same list passed to the
 * superclass, so positions line up.
 */
package com.melreren.recharge;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class BankAdapter extends ArrayAdapter<BankBean> {
    private Context activity;
    LayoutInflater inflater;
    private List<BankBean> data;
    public BankAdapter(Context context, int textViewResourceId,
                 List<BankBean> objects) {
        super(context, textViewResourceId, objects);
        this.activity = context;
        this.data = objects;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast needs the constructor's resource id to produce a TextView. The base class's
        // text is then replaced by the bank name.
        TextView v = (TextView)super.getView(position, convertView, parent);
        v.setTextColor(Color.parseColor("#000000"));
        String bankName = data.get(position).getBankName();
        // Set values for spinner each row
        v.setText(bankName);
        return v;
    }

    /**
     * convertView is ignored, so a new row is inflated on every call.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        // Inflating the layout for the custom Spinner
        View layout = inflater.inflate(R.layout.spinnertitle, parent, false);

        // Bank name for this row
        String bankName = data.get(position).getBankName();

        // Retrieve name text view control
        TextView tvName        = (TextView) layout.findViewById(R.id.spinnerTargetttl);


        // Set values for spinner each row

        tvName.setText(bankName);




        return layout;
    }
}
