/*
 * Shows the assignment screen: a 22 dp black users icon and a scrollable list of two
 * assignment-method tiles. CheckupMethodTileListAdapter draws the tiles and handles their clicks.
 * A 50 px spacer footer stops the last tile from sitting under the bottom navigation.
 */
package com.mimenix.driverscheck.UI.Main.MenuUI;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.Checkup.Assignment.TagAssignmentMethod;
import com.mimenix.driverscheck.UI.Main.Checkup.Assignment.TaglessAssignmentMethod;
import com.mimenix.driverscheck.UI.Main.Checkup.CheckupMethod;

import java.util.Arrays;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import systems.wg.iconify.IconDrawable;
import systems.wg.iconify.fonts.FontAwesomeProLightIcons;

public class AssignmentFragment extends Fragment
{
    private ImageView m_imgUser;
    private ListView m_lstCheckupMethods;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View parentView = inflater.inflate(R.layout.fragment_assignment, container, false);
    
        m_imgUser        = parentView.findViewById(R.id.imgViewUser);
        m_lstCheckupMethods = parentView.findViewById(R.id.checkupList);
    
        // Both view fields must be looked up before this call, because initGUI writes into both of
        // them.
        initGUI(parentView);

        // If the last item is covered by the Nav Bar we add an empty View to the layout
        LinearLayout linearlayout = new LinearLayout(getContext());
        linearlayout.setOrientation(LinearLayout.HORIZONTAL);
        // The 50 is a height in pixels, not dp, so the gap looks smaller on dense screens.
        AbsListView.LayoutParams layoutparams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 50);
        linearlayout.setLayoutParams(layoutparams);
        // Non-selectable spacer footer with no data; it keeps the last tile 50 px above the bottom.
        m_lstCheckupMethods.addFooterView(linearlayout, null, false);
        
        return parentView;
    }

    private void initGUI(View parentView)
    {
        m_imgUser.setImageDrawable(new IconDrawable(parentView.getContext(), FontAwesomeProLightIcons.fa_users)
                .colorRes(R.color.black)
                .sizeDp(22));
    
        // The list order sets the tile order: tagless assignment first, then tag assignment. The
        // adapter sends both to their own onCall.
        m_lstCheckupMethods.setAdapter(new CheckupMethodTileListAdapter(getContext(),
                Arrays.asList(new CheckupMethod[]{
                        new TaglessAssignmentMethod(),
                        new TagAssignmentMethod()
                })));
        
        // Adds the library's elastic bounce when the list is dragged past either end.
        OverScrollDecoratorHelper.setUpOverScroll(m_lstCheckupMethods);
    }
}
