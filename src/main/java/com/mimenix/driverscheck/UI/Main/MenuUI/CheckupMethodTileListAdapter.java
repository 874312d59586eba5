/*
 * Draws each CheckupMethod as a card tile and decides where a tap leads. Visual and assignment
 * methods handle the tap themselves through onCall. A tagless checkup in debug mode goes to
 * biometric or PIN authentication for a self-checkup. Every other method opens the unified details
 * screen. Because state is handed over through static fields, each branch sets them before it
 * starts the activity. The context must be an Activity, since the click handler casts it to one.
 */
package com.mimenix.driverscheck.UI.Main.MenuUI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.Checkup.Assignment.TagAssignmentMethod;
import com.mimenix.driverscheck.UI.Main.Checkup.Assignment.TaglessAssignmentMethod;
import com.mimenix.driverscheck.UI.Main.Checkup.Authentication.Biometric;
import com.mimenix.driverscheck.UI.Main.Checkup.Authentication.BiometricActivity;
import com.mimenix.driverscheck.UI.Main.Checkup.Authentication.Operation;
import com.mimenix.driverscheck.UI.Main.Checkup.Authentication.PinEntryActivity;
import com.mimenix.driverscheck.UI.Main.Checkup.CheckupMethod;
import com.mimenix.driverscheck.UI.Main.Checkup.TaglessCheckup.TaglessCheckupMethod;
import com.mimenix.driverscheck.UI.Main.Checkup.UnifiedCheckupDetailsActivity;
import com.mimenix.driverscheck.UI.Main.Checkup.VisualCheckupMethod;
import com.mimenix.driverscheck.UI.Main.MainActivity;

import java.util.List;

class CheckupMethodTileListAdapter extends BaseAdapter
{
    private final List<CheckupMethod> m_methods;
    private final Context             m_ctxActivity;
    private final LayoutInflater      m_inflater;
    
    public CheckupMethodTileListAdapter(Context context, List<CheckupMethod> checkupMethods)
    {
        m_ctxActivity = context;
        m_methods     = checkupMethods;
        m_inflater = LayoutInflater.from(m_ctxActivity);
    }
    
    @Override
    public int getCount()
    {
        return m_methods.size();
    }
    
    @Override
    public Object getItem(int i)
    {
        // No item object or distinct id is exposed; each tile's own click listener carries its
        // method instead.
        return null;
    }
    
    @Override
    public long getItemId(int i)
    {
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup)
    {
        final CheckupMethod              checkupMethod    = m_methods.get(position);
        final CheckupMethodTileListAdapter.CheckupMethodTile viewHolder;
        
        if(convertView == null){
            convertView   = m_inflater.inflate(R.layout.fragment_checkup_list_item_layout, null);
            viewHolder                 = new CheckupMethodTile();
            // Set only when the tile is first inflated. The click listener uses the method
            // captured for the current position, so a recycled tile still opens the right method.
            viewHolder.checkupMethod   = checkupMethod;
            viewHolder.containerLayout = convertView.findViewById(R.id.containerLayout);
            viewHolder.icon            = convertView.findViewById(R.id.icon);
            viewHolder.header          = convertView.findViewById(R.id.header);
            viewHolder.description     = convertView.findViewById(R.id.description);
            viewHolder.imgBack         = convertView.findViewById(R.id.imgBack);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CheckupMethodTile) convertView.getTag();
        }
        
        viewHolder.icon.setImageDrawable(checkupMethod.getIcon());
        viewHolder.header.setText(checkupMethod.getTitle());
        viewHolder.description.setText(checkupMethod.getDescription());
        viewHolder.imgBack.setImageDrawable(checkupMethod.getImgBackground());
        // Set again on every bind, so a recycled tile always acts for the method it now shows.
        viewHolder.containerLayout.setOnClickListener(v -> {
            // The branches are checked in order. A TaglessCheckupMethod outside debug mode fails
            // the second check and falls through to the details screen.
            if(checkupMethod instanceof VisualCheckupMethod || checkupMethod instanceof TagAssignmentMethod || checkupMethod instanceof TaglessAssignmentMethod) {
                checkupMethod.onCall(m_ctxActivity, false);
            } else if(checkupMethod instanceof TaglessCheckupMethod && MainActivity.ms_debugMode){
                // Biometric entry is preferred whenever it can be used, with PIN entry as the
                // fallback. Both receive their operation through static setters, because the
                // intent carries no extras.
                if(Biometric.canUseBiometric(m_ctxActivity)) {
                    BiometricActivity.setOperation(Operation.SELF_CHECKUP);
                    BiometricActivity.setChecked(null);
                    Intent intent = new Intent(m_ctxActivity, BiometricActivity.class);
                    m_ctxActivity.startActivity(intent);
                } else {
                    PinEntryActivity.setOperation(Operation.SELF_CHECKUP);
                    PinEntryActivity.setChecked(null);
                    Intent intent = new Intent(m_ctxActivity, PinEntryActivity.class);
                    m_ctxActivity.startActivity(intent);
                }
            } else {
                Intent intent = new Intent(m_ctxActivity, UnifiedCheckupDetailsActivity.class);
                // Assigned before startActivity so the new activity finds the method already set
                // when it starts.
                UnifiedCheckupDetailsActivity.s_currentCheckupMethod = checkupMethod;
                m_ctxActivity.startActivity(intent);
            }
            ((Activity)this.m_ctxActivity).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        });
        
        return convertView;
    }
    
    /**
     * View holder kept as the tile's tag, so reused views skip the findViewById lookups.
     */
    static class CheckupMethodTile
    {
        CheckupMethod checkupMethod;
        
        CardView  containerLayout;
        ImageView icon;
        TextView  header;
        TextView  description;
        ImageView imgBack;
    }
}
