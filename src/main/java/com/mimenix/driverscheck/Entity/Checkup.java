/*
 * Models one checkup record, filled from string fields through setters, and shows lists of such
 * records. The adapter inflates or reuses a row view and caches its child views in a CheckupEntry
 * tag. It then fills them from each Checkup: the icon and description follow getType, which
 * compares the checker id with the current app user's id, and the date text comes from
 * getCheckupDate. checkerId must hold a decimal integer string and crdate must be set before rows
 * are drawn.
 */
package com.mimenix.driverscheck.Entity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimenix.driverscheck.DriversCheck;
import com.mimenix.driverscheck.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import systems.wg.iconify.IconDrawable;
import systems.wg.iconify.fonts.FontAwesomeProLightIcons;

public class Checkup
{

	public enum CheckupType
						{
						SELF_CHECKUP,
						FOREIGN_CHECKUP
						}
	public static class ListAdapter extends BaseAdapter
	{
		private final LayoutInflater		m_inflater;
		private final List<Checkup>			m_checkups;

		public ListAdapter( Context context, List<Checkup> checkups )
		{
			m_checkups = checkups;
			m_inflater = LayoutInflater.from( context );
		}

		@Override
		public int getCount()
		{
			return m_checkups.size();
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
			Checkup checkup = m_checkups.get( position );

			CheckupEntry entry;
			// Row views are recycled. Only a fresh inflation looks up the child views; a reused
			// view gets its holder back from the tag, so that tag must always be a CheckupEntry.
			if ( convertView == null )
			{
				convertView = m_inflater.inflate( R.layout.fragment_checkup_history_list_item_layout, null );

				entry = new CheckupEntry();
				entry.checkerName = convertView.findViewById( R.id.checkerName );
				entry.checkupDate = convertView.findViewById( R.id.checkupDate );
				entry.checkupTypeIcon = convertView.findViewById( R.id.checkupTypeIcon );
				entry.checkupTypeDescription = convertView.findViewById( R.id.checkupTypeDescription );
				convertView.setTag( entry );
			}
			else
			{
				entry = ( CheckupEntry ) convertView.getTag();
			}

			// Self checkups get a single-user icon and all others a group icon, both tinted and
			// sized to 24 dp.
			entry.checkupTypeIcon.setImageDrawable( new IconDrawable( DriversCheck.getAppContext(), checkup.getType() == CheckupType.SELF_CHECKUP ? FontAwesomeProLightIcons.fa_user : FontAwesomeProLightIcons.fa_users ).colorRes( R.color.editTextColor ).sizeDp( 24 ) );
			entry.checkerName.setText( String.format( DriversCheck.getAppContext().getString( R.string.checkerFormat ), checkup.getCheckerName() ) );
			entry.checkupDate.setText( checkup.getCheckupDate() );
			entry.checkupTypeDescription.setText( DriversCheck.getAppContext().getString( checkup.getType() == CheckupType.SELF_CHECKUP ? R.string.selfCheckup : R.string.foreignCheckup ) );
			return convertView;
		}

		static class CheckupEntry
		{
			TextView	checkerName;
			TextView	checkupTypeDescription;
			TextView	checkupDate;
			ImageView	checkupTypeIcon;
		}
	}

	String	crdate;
	String	checkerName;
	String	checkerId;

	public String getCheckerName() { return checkerName; }

	public String getCheckupDate()
	{
		// Both formats use Berlin time, so the clock time is only reformatted, not shifted. A
		// yyyy-MM-dd HH:mm:ss value comes back as dd.MM.yyyy HH:mm, with the seconds dropped.
		SimpleDateFormat input  = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.GERMANY );
						 input.setTimeZone( TimeZone.getTimeZone( "Europe/Berlin" ) );
		SimpleDateFormat output = new SimpleDateFormat( "dd.MM.yyyy HH:mm", Locale.GERMANY );
						 output.setTimeZone( TimeZone.getTimeZone("Europe/Berlin"));
		try
		{
			return output.format( Objects.requireNonNull( input.parse( crdate ) ) );
		}
		catch ( ParseException e )
		{
			// Unparsable text yields an empty string instead of an error, so the row shows a blank
			// date.
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Throws NumberFormatException if checkerId is not a decimal integer string. The exception
	 * propagates through getType into getView.
	 */
	private int getCheckerId() { return Integer.parseInt( checkerId ); }


	/**
	 * Returns SELF_CHECKUP only when the checker id equals the app user's id; every other id
	 * counts as FOREIGN_CHECKUP.
	 */
	public CheckupType getType() { return  getCheckerId() == User.getAppUser().getUserId() ? CheckupType.SELF_CHECKUP : CheckupType.FOREIGN_CHECKUP; }

	public void setCheckerId( String checkerId )
	{
		this.checkerId = checkerId;
	}

	public void setCheckerName( String checkerName )
	{
		this.checkerName = checkerName;
	}

	public void setCrdate( String crdate )
	{
		this.crdate = crdate;
	}
}
