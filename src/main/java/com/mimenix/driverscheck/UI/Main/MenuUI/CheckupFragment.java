package com.mimenix.driverscheck.UI.Main.MenuUI;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.R;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import systems.wg.iconify.IconDrawable;
import systems.wg.iconify.fonts.FontAwesomeProLightIcons;

/**
 * The checkup fragment contains information about the next, required checkup
 * and gives the user an overview over all available checkup methods
 * Location description: MainActivity -> Header -> Checkup
 * -----
 * Das Überprüfungsfragment enthält Informationen über die nächste, notwendige Überprüfung
 * und gibt dem Benutzer eine Übersicht über alle verfügbaren Prüfverfahren
 * Ort Beschreibung: MainActivity -> Header -> Checkup
 */
public class CheckupFragment extends Fragment
{
    private ImageView m_imgUser;
    private ListView  m_lstCheckupMethods;
    private TextView  m_header, m_txtSubHeader;
    private CardView  m_cardView;
    
    /**
     * Set in onCreateView and passed to the tile adapter, which casts it to Activity when a tile
     * is tapped.
     */
    private Activity mActivity;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View parentView = inflater.inflate(R.layout.fragment_checkup, container, false);
        
        m_imgUser         = parentView.findViewById(R.id.imgViewUser);
        m_header          = parentView.findViewById(R.id.checkupHeader);
        m_txtSubHeader    = parentView.findViewById(R.id.subHeader);
        m_lstCheckupMethods  = parentView.findViewById(R.id.checkupList);
        m_cardView        = parentView.findViewById(R.id.banner);
        mActivity         = getActivity();
    
        initGUI(parentView);
        
        // By adding the following two views, we make sure that the list of CheckupMethods is not covered by the Navi-Bar at the bottom -> without it the last item in the list could get cut off
        // Durch das Hinzufügen der folgenden zwei Ansichten sorgen wir dafür, dass die Liste der CheckupMethoden nicht von der Navi-Bar am unteren Rand
        // auseinandegetrieben wird -> ohne würde das letzte List-Item angeschnitten werden
        LinearLayout linearlayout = new LinearLayout(getContext());
        linearlayout.setOrientation(LinearLayout.HORIZONTAL);
        // The height of 50 is in pixels, not dp.
        AbsListView.LayoutParams layoutparams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 50);
        linearlayout.setLayoutParams(layoutparams);
        
        // Both spacers are non-selectable and carry no data, so tapping them does nothing.
        m_lstCheckupMethods.addHeaderView(linearlayout, null, false);
        LinearLayout footerLayout = new LinearLayout(getContext());
        footerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 50));
        m_lstCheckupMethods.addFooterView(footerLayout, null, false);
        
        return parentView;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Rebuilds the banner and the tile list on every resume, so changes to the app user show
        // on return. The first resume repeats the work done in onCreateView.
        initGUI(getView());
    }
    
    /**
     * Creates the GUI elements and sets them to the right state
     * Erstellt die GUI-Elemente und setzt diese in den richtigen Zustand
     */
    private void initGUI(View parentView)
    {
        User appUser = User.getAppUser();
        // Without an app user nothing is updated: the banner keeps its layout or earlier state,
        // and the list keeps any earlier adapter.
        if(appUser != null){
        
            boolean checkupRequired  = appUser.isCheckupRequired();
            boolean isDriver         = appUser.isDriver();
            
            // Branch order decides precedence: isVW beats every other state, and "always allowed"
            // beats "checkup required". This is the only branch that leaves the sub-header text
            // colour unchanged.
            if(appUser.isVW()) { // special user group -> empty sub-header, neutral colours
                
                m_txtSubHeader.setText("");
                m_cardView.setCardBackgroundColor(getResources().getColor(R.color.headerGray));
                m_header.setTextColor(getResources().getColor(R.color.black));
                
                m_imgUser.setImageDrawable(new IconDrawable(parentView.getContext(), FontAwesomeProLightIcons.fa_id_card)
                        .colorRes(R.color.black)
                        .sizeDp(25));
                
            }
            else if(appUser.isCheckupAlwaysAllowed() && isDriver) { // App user is allowed to start a checkup whenever they want -> sub-header colour-neutral
    
                // The full name is first name plus a space plus name; a null part is printed as
                // "null".
                m_txtSubHeader.setText(getString(R.string.checkupSubHeader_neutral, appUser.getFirstName()+" "+appUser.getName()));
                m_cardView.setCardBackgroundColor(getResources().getColor(R.color.headerGray));
                m_header.setTextColor(getResources().getColor(R.color.black));
                m_txtSubHeader.setTextColor(getResources().getColor(R.color.black));
    
                m_imgUser.setImageDrawable(new IconDrawable(parentView.getContext(), FontAwesomeProLightIcons.fa_id_card)
                        .colorRes(R.color.black)
                        .sizeDp(25));
                
            }
            else if(checkupRequired && isDriver) { // app user is a driver whom a checkup is required for-> sub-header orange
                // Without a next checkup date, the general text that has no date placeholder is
                // used.
                if(appUser.getNextCheckupDate() != null) {
    
                    // Only the language code is compared, so every English locale gets
                    // getNextCheckupDate, and every other language gets the German-style string.
                    if (Locale.getDefault().getLanguage().equals("en")){
    
                        // Format us: YYYY-MM-DD (the date is midnight in Berlin time)
                        SimpleDateFormat us = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        us.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
                        m_txtSubHeader.setText(getString(R.string.checkupSubHeader_checkup, appUser.getFirstName()+" "+appUser.getName(), us.format(appUser.getNextCheckupDate())));
                    } else {
    
                        // Format de: DD.MM.YYYY
                        m_txtSubHeader.setText(getString(R.string.checkupSubHeader_checkup, appUser.getFirstName()+" "+appUser.getName(), appUser.getNextCheckupDateGermanDateString()));
                    }
                } else {
                    
                    // nextCheckupDate is null -> leave that bit out
                    m_txtSubHeader.setText(getString(R.string.checkupSubHeader_checkup_general, appUser.getFirstName()+" "+appUser.getName()));
                }
    
                m_imgUser.setImageDrawable(new IconDrawable(parentView.getContext(), FontAwesomeProLightIcons.fa_id_card)
                                                   .colorRes(R.color.white)
                                                   .sizeDp(25));
                
                // Only the checkup-required state uses the orange card with white text and icon.
                m_cardView.setCardBackgroundColor(getResources().getColor(R.color.dcorgange));
                m_header.setTextColor(getResources().getColor(R.color.white));
                m_txtSubHeader.setTextColor(getResources().getColor(R.color.white));
            }
            else { // no checkup required for this user -> "no checkup" sub-header, neutral colours
                
                m_imgUser.setImageDrawable(new IconDrawable(parentView.getContext(), FontAwesomeProLightIcons.fa_id_card)
                        .colorRes(R.color.black)
                        .sizeDp(25));
                m_txtSubHeader.setText(getString(R.string.checkupSubHeader_noCheckup, appUser.getFirstName()+" "+appUser.getName()));
                m_cardView.setCardBackgroundColor(getResources().getColor(R.color.headerGray));
                m_header.setTextColor(getResources().getColor(R.color.black));
                m_txtSubHeader.setTextColor(getResources().getColor(R.color.black));
            }
            
            // A new adapter is built on each call, which picks up changes to the allowed methods.
            m_lstCheckupMethods.setAdapter(new CheckupMethodTileListAdapter(mActivity, appUser.getAllowedCheckupMethods()));
            OverScrollDecoratorHelper.setUpOverScroll(m_lstCheckupMethods);
            
        }
    }
}
