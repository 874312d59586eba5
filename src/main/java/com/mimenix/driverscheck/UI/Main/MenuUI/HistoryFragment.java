package com.mimenix.driverscheck.UI.Main.MenuUI;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;
import com.mimenix.driverscheck.DriversCheck;
import com.mimenix.driverscheck.Entity.Checkup;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.Utility.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import systems.wg.iconify.IconDrawable;
import systems.wg.iconify.fonts.FontAwesomeProLightIcons;

/**
 * The history fragment shows all of your checkups in a list
 * This list can either be kept in memory from an earlier fetch or can be fetched from the cloud storage if an internet connection is available
 * If none of the above is applicable, a list indicating that no checkups were found will be shown
 * Location description: MainActivity -> Header -> History
 * -----
 * Das Verlauf Fragment listet alle ihre Prüfungen auf
 * Diese Liste kann entweder von einem früheren Abruf im Speicher liegen oder aus der Cloud geholt werden, wenn eine Internetverbindung verfügbar ist
 * Wenn die oben genannten Szenarien nicht zutreffen, wird eine Liste angezeigt, die besagt, dass keine Prüfungen gefunden wurden
 * Ort Beschreibung: MainActivity -> Header -> Verlauf
 */
public class HistoryFragment extends Fragment
{
    /**
     * Static, so the list is shared by all instances and outlives the fragment for as long as the
     * process lives. It serves as the cache when offline or when a fetch fails, and only a
     * non-empty fetch replaces it.
     */
    static List<Checkup> historyList = new ArrayList<>();
    
    private Activity m_Activity;
    private ImageView m_imgHistory;
    private ListView  m_lstCheckups;
    private TextView  m_textViewIfListIsEmpty;
    /**
     * Posts work to the main thread, the only thread where the list views may be touched.
     */
    private UiThreadPoster uiThreadPoster;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View parentView = inflater.inflate(R.layout.fragment_history, container, false);
    
        m_lstCheckups          = parentView.findViewById(R.id.checkupList);
        m_imgHistory           = parentView.findViewById(R.id.historyIcon);
        m_textViewIfListIsEmpty = parentView.findViewById(R.id.textViewIfListIsEmpty);
        uiThreadPoster        = new UiThreadPoster();
        m_Activity               = getActivity();
        
        initGUI(parentView);
        
        return parentView;
    }

    public void initGUI(View parentView)
    {
        ArrayList<Checkup> emptyList = new ArrayList<>();
        
        // Starts with an empty adapter; getHistoryData in onResume replaces or keeps it.
        m_lstCheckups.setAdapter(new Checkup.ListAdapter(DriversCheck.getAppContext(), emptyList));
        m_imgHistory.setImageDrawable(new IconDrawable(parentView.getContext(), FontAwesomeProLightIcons.fa_list)
                .colorRes(R.color.white)
                .sizeDp(24));
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Fetches again on every resume, so returning to the tab refreshes the list.
        getHistoryData();
    }
    
    /**
     * Fetches the checkup-entries for this user either from memory or using an asynchronous thread over the cloud
     * If both methods fail, a list indicating that this user doesn't have any checkups yet will be shown
     * Holt sich die Prüfungseinträge für diesen Benutzer, entweder aus dem Speicher oder mittels eines asynchronen Threads über die Cloud.
     * Wenn beide Methoden fehlschlagen, wird angezeigt, dass dieser Benutzer noch keine Prüfungen hat.
     */
    private void getHistoryData()
    {
        if(!Utils.isConnected(m_Activity)) {
            
            // connection is not available, check if a list is kept from an earlier fetch or empty
            if(historyList.isEmpty()){
                // Leaves the empty adapter from initGUI in place, so the empty view becomes
                // visible.
                m_lstCheckups.setEmptyView(m_textViewIfListIsEmpty);
            } else {
                m_lstCheckups.setAdapter(new Checkup.ListAdapter(m_Activity, historyList));
            }
        } else {
        
            // connection is available, get the Repository instance, fetch data and update UI
            User appUser = User.getAppUser();
            Repository instance = Repository.getInstance();
            BackgroundThreadPoster backgroundThreadPoster = new BackgroundThreadPoster();
            backgroundThreadPoster.post(() -> {
                try {
                    // A null app user throws here, inside the try, and takes the catch path to the
                    // cached list.
                    Checkup[] checkups = instance.getLastCheckupsForUser(appUser.getUserId());
                    
                    uiThreadPoster.post(() -> {
    
                        if (checkups != null) {
        
                            // An empty result sets the empty view but leaves historyList and the
                            // current adapter unchanged.
                            if (checkups.length > 0) {
                                // Arrays.asList gives a fixed-size list backed by the fetched
                                // array.
                                historyList = Arrays.asList(checkups);
                                m_lstCheckups.setAdapter(new Checkup.ListAdapter(m_Activity, historyList));
                            } else {
                                m_lstCheckups.setEmptyView(m_textViewIfListIsEmpty);
                            }
                        } else if (historyList.isEmpty()) {
                            // If nothing was fetched and the list is empty, show the "empty" view
                            // Wenn nichts abgerufen wurde und die Liste leer ist, wird die "leere" Ansicht angezeigt
                            m_lstCheckups.setEmptyView(m_textViewIfListIsEmpty);
                        } else {
        
                            // If nothing was fetched but the list is not empty, show old list
                            // Wenn nichts abgerufen wurde, aber die Liste nicht leer ist, die alte Liste anzeigen
                            m_lstCheckups.setAdapter(new Checkup.ListAdapter(m_Activity, historyList));
                        }
                    });
                } catch(Exception e) {
                    // Any exception thrown during the fetch lands here, and the cached list is
                    // used if there is one.
                    e.printStackTrace();
                    uiThreadPoster.post(() -> {
                        if (historyList.isEmpty()) {
                            // If the fetch failed and the list is empty, show the "empty" view
                            // Wenn der Abruf fehlschlägt und die Liste leer ist, wird die "leere" Ansicht angezeigt
                            m_lstCheckups.setEmptyView(m_textViewIfListIsEmpty);
                        } else {
            
                            // If the fetch failed but the list is not empty, show old list
                            // Wenn der Abruf fehlschlägt, aber die Liste nicht leer ist, die alte Liste anzeigen
                            m_lstCheckups.setAdapter(new Checkup.ListAdapter(m_Activity, historyList));
                        }
                    });
    
                }
            });
        }
    }
}
