/*
 * Holds one driver record and lists drivers with a searchable adapter that can highlight one row.
 * getView fills each recycled row with the name and a trait line chosen by two modes. The filter
 * keeps the first list it sees as a master copy and replaces m_drivers with the matches, so every
 * later query searches the full set. The row whose driver id equals m_selectedUserId gets a gray
 * background until clearSelection resets the id.
 */
package com.mimenix.driverscheck.Entity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mimenix.driverscheck.DriversCheck;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.Utility.CommonDialogs;

import java.util.ArrayList;
import java.util.List;

import systems.wg.iconify.IconDrawable;
import systems.wg.iconify.fonts.FontAwesomeProLightIcons;

public class ForeignDriver
{

	public static class ListAdapter extends BaseAdapter implements Filterable
	{
		private       List<ForeignDriver>	m_driversOriginal;
		private final Context				m_context;
		private final LayoutInflater		m_inflater;
		private       List<ForeignDriver>	m_drivers;
		/**
		 * -1 means no selection; any other value is compared with each row's parsed driver id.
		 */
		private       int					m_selectedUserId;
		private		  boolean				isTagless = false;
		private		  boolean				isVisualCheckup = false;
		private View.OnClickListener 		clickListener;


		public ListAdapter( Context context, List<ForeignDriver> drivers, int selectedUserId )
		{
			m_context = context;
			m_drivers = drivers;
			m_selectedUserId = selectedUserId;
			m_inflater = LayoutInflater.from( m_context );
		}
		public void setIsTagless( boolean value ) { isTagless = value; }
		public void setIsVisualCheckup( boolean value ) { isVisualCheckup = value; }

		public void setClickListener( View.OnClickListener listener ) { clickListener = listener; }

		@Override
		public int getCount()
		{
			return m_drivers.size();
		}

		@Override
		public Object getItem( int position )
		{
			return null;
		}

		@Override
		public long getItemId( int position )
		{
			return 0;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
            if ( position == this.getCount() ){
                CommonDialogs.showMessageSomethingWrong( m_context );
            }
            final ForeignDriver	user = m_drivers.get( position );

			ForeignDriverListEntry entry;
			if ( convertView == null )
			{
				convertView = m_inflater.inflate( R.layout.fragment_foreign_driver_list_item_layout, null );

				entry = new ForeignDriverListEntry();
				entry.userName = convertView.findViewById( R.id.userName );
				entry.userTrait = convertView.findViewById( R.id.userTrait );
				entry.userIcon = convertView.findViewById( R.id.userIcon );
				convertView.setTag( entry );
			}
			else
			{
				entry = ( ForeignDriverListEntry ) convertView.getTag();
			}

			// The id is kept in the row holder so that the shared click listener, which receives
			// only the view, can find the driver through the tag. parseInt throws if driverId is
			// not a decimal integer.
			entry.userId		= Integer.parseInt( user.driverId );
			entry.userIcon.setImageDrawable( new IconDrawable( DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_user ).colorRes(R.color.editTextColor ).sizeDp( 24 ) );
			entry.userName.setText( user.getConCatName() );
			// Visual-checkup mode takes precedence over tagless mode: the e-mail is shown and both
			// license fields are ignored.
			if ( isVisualCheckup )
				entry.userTrait.setText( user.getMail() );
			else
			{
				String	licenseNo	= user.getLicenseNo();
				String	licTag		= user.getLicenseTag();
				// Tagless mode shows the license number and the normal mode shows the license tag.
				// An empty string in either case shows the matching "none assigned" text instead.
				// Both values are expected to be non-null here.
				if ( isTagless )
				{
					if ( licenseNo.equals( "" ) )
					{
						entry.userTrait.setText( m_context.getString( R.string.noLicAssigned ) );
					}
					else
					{
						entry.userTrait.setText( m_context.getString( R.string.licAssigned, licenseNo ) );
					}
				}
				else
				{
					if ( licTag.equals( "" ) )
					{
						entry.userTrait.setText( m_context.getString( R.string.noTagAssigned ) );
					}
					else
					{
						entry.userTrait.setText( m_context.getString( R.string.tagAssigned, licTag ) );
					}
				}
			}

			// Both branches set a colour because a recycled view may still carry the gray of an
			// earlier selected row.
			if ( m_selectedUserId != -1 && entry.userId == m_selectedUserId )
			{
				convertView.setBackgroundColor( ContextCompat.getColor( m_context, R.color.headerGray ) );
			}
			else
			{
				convertView.setBackgroundColor( ContextCompat.getColor( m_context, R.color.white ) );
			}

			// The same listener is attached to every row.
			convertView.setOnClickListener( clickListener );
			return convertView;
		}

		@Override
		public Filter getFilter()
		{
			return new Filter()
			{
				@Override
				protected FilterResults performFiltering( CharSequence charSequence )
				{
					FilterResults	filterResults = new FilterResults();
					ArrayList<ForeignDriver>	filteredDrivers = new ArrayList<>();
					// The first filtering pass keeps the unfiltered list here. Because
					// publishResults replaces m_drivers with the matches, a second query without
					// this copy would search only the previous matches.
					if ( m_driversOriginal == null )
					{
						m_driversOriginal = m_drivers;
					}
					if ( charSequence != null && m_driversOriginal != null )
					{
						int length = m_driversOriginal.size();
						int i = 0;
						while ( i < length )
						{
							ForeignDriver	driver = m_driversOriginal.get( i );

							// match if every word occurs in the name or the whole query occurs in the e-mail
							boolean			allWordsMatch=true;
							// For example, the query "red fox" splits into "red" and "fox", so a
							// name "Fox Redding" matches because both words occur in it, ignoring
							// case. An e-mail match instead needs the whole query, spaces
							// included. Consecutive spaces produce empty words, which match any
							// name.
							String[]		words = charSequence.toString().split( " " );
							for(String word : words)
							{
								// Once a word misses, the flag stays false; the loop still runs
								// over the remaining words.
								if(!driver.getConCatName().toLowerCase().contains(word.toLowerCase()) && allWordsMatch)
								{
									allWordsMatch = false;
								}
							}
							if(allWordsMatch || driver.email.toLowerCase().contains(charSequence.toString().toLowerCase()))
							{
								filteredDrivers.add( driver );
							}
							i++;
						}
						filterResults.values = filteredDrivers;
						filterResults.count = filteredDrivers.size();
					}
					return filterResults;
				}

				@Override
				protected void publishResults( CharSequence constraint, FilterResults results )
				{
					// From here on the rows show the filtered list, while m_driversOriginal keeps
					// the full set for the next query.
					m_drivers = ( ArrayList<ForeignDriver> ) results.values;
					if ( results.count > 0 )
					{
						notifyDataSetChanged();
					}
					else
					{
						notifyDataSetInvalidated();
					}
					notifyDataSetChanged();
				}
			};
		}

		/**
		 * After this call no row is highlighted, since no id compares equal to -1 in getView. The
		 * list is not redrawn here, so the change appears on the next getView.
		 */
		public void clearSelection() { m_selectedUserId = -1; }

		public static class ForeignDriverListEntry
		{
			public int userId;
			TextView	userName;
			TextView	userTrait;
			ImageView	userIcon;
		}
	}

	private String driverName;
	private String driverId;
	private String licenseTag;
	private String licenseNo;
	private String email;

	/**
	 * Parses the stored string id and throws NumberFormatException for a non-numeric value.
	 */
	public int getUserId() { return Integer.parseInt( driverId ); }

	public String getConCatName()
	{
		return driverName;
	}

	public String getMail() { return email; }

	public String getLicenseTag()
	{
		return licenseTag;
	}


	public String getLicenseNo()
	{
		return licenseNo;
	}
}
