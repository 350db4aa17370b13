/*
 * Shows each Printer as a row of the printer_element layout: its name and, in parentheses, one of
 * its addresses. The list is kept in mPrinters and not given to ArrayAdapter, so getView and
 * getCount read mPrinters directly, and getSource returns that same list object to callers.
 */
package com.velralio.mdm.mobile.slnx;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velralio.mdm.mobile.slnx.model.Printer;

import java.util.ArrayList;

public class PrinterAdapter extends ArrayAdapter<Printer>{
    private static class ViewHolder {
        TextView name;
        TextView address;
    }

    private ArrayList<Printer> mPrinters = new ArrayList<Printer>();

    public PrinterAdapter(@NonNull Context context, int resource, ArrayList<Printer> printers) {
        super(context, resource);
        mPrinters = printers;
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        Printer p = mPrinters.get(position);

        ViewHolder holder;

        // A new row stores its two TextViews in a ViewHolder set as the view's tag, and a recycled
        // row gets them back from the tag without calling findViewById again.
        if(convertView == null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.printer_element, parent, false);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.address = (TextView) convertView.findViewById(R.id.address);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(p.getName());
        if (p.getDevAddress() != null && p.getDevAddress().length() > 0) {
            holder.address.setText("(" + p.getDevAddress()+ ")");
        } else{
            holder.address.setText("(" + p.getIpv4Address()+ ")");
        }

        return convertView;
    }

    /**
     * Get the number of items in this adapter
     * @return The number of items in this adapter
     */
    @Override
    public int getCount(){
        // Counts mPrinters, because the base adapter was built without this list.
        return mPrinters.size();
    }

    public ArrayList<Printer> getSource(){
        return mPrinters;
    }
}
