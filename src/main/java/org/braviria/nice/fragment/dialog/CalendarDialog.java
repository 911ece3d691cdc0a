/*
 * Shows a calendar dialog that lets the user pick a day from today through thirty days ahead, and
 * on confirm passes that day to the target fragment before closing. The choice is kept only in
 * mSelectedDay, which the day-selected listener overwrites on each pick. Cancel closes the dialog
 * without reporting anything.
 */
package org.braviria.nice.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

import org.braviria.nice.R;
import org.braviria.nice.util.DateUtils;
import org.braviria.nice.view.calendar.ANCACalendarView;
import org.braviria.nice.view.calendar.ANCAMonthView;

public class CalendarDialog extends DialogFragment implements View.OnClickListener {
	
	/**
	 * Null until the user picks a day; confirming while it is null closes the dialog without
	 * calling the listener.
	 */
	private Calendar mSelectedDay;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setStyle( STYLE_NORMAL, R.style.NiceDialogStyle );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = inflater.inflate( R.layout.calendar_dialog, container, false );
		
		Button cancel = (Button) view.findViewById( R.id.cancel_button );
		Button confirm = (Button) view.findViewById( R.id.confirm_button );
		cancel.setOnClickListener( this );
		confirm.setOnClickListener( this );
		
		ANCACalendarView calendar = (ANCACalendarView) view.findViewById( R.id.calendar );
		calendar.setOnDaySelectedListener( new ANCACalendarView.OnDaySelectedListener() {
			
			@Override
			public void onDaySelected( ANCAMonthView calendarView, Calendar selectedDay ) {
				mSelectedDay = selectedDay;
			}
			
		} );
		
		// Calendar.add carries past the end of the month, so the upper bound is exactly thirty
		// days after the current moment, even across a month or year boundary; the lower bound is
		// a fresh instance, so past days fall outside the range.
		Calendar rangeMax = Calendar.getInstance();
		rangeMax.add( Calendar.DAY_OF_MONTH, 30 );
		calendar.setDateRange( Calendar.getInstance(), rangeMax );
		
		TextView dateTitle = (TextView) view.findViewById( R.id.date );
		// The title shows the current date, formatted with the pattern from the
		// calendar_date_format string resource.
		dateTitle.setText( DateUtils.getStringFromDate( new Date(), getResources().getString( R.string.calendar_date_format ) ) );
		return view;
	}

	@Override
	public void onClick( View v ) {
		if ( v.getId() == R.id.cancel_button ) {
			dismiss();
		} else if ( v.getId() == R.id.confirm_button ) {
			// The target fragment must implement CalendarDialogListener, since the cast below
			// throws otherwise; with no target set, confirming just closes the dialog.
			if ( getTargetFragment() != null && mSelectedDay != null ) {
				( (CalendarDialogListener) getTargetFragment() ).onCalendarDayValidated( mSelectedDay );
			}
			dismiss();
		}
	}
	
	private void showFlightsForSelectedDate() {
		if ( mSelectedDay != null && DateUtils.isSameDay( mSelectedDay, Calendar.getInstance() ) ) {
		}
	}
	
	/**
	 * Implemented by the fragment set as this dialog's target, so that it receives the confirmed
	 * day.
	 */
	public interface CalendarDialogListener {
		public void onCalendarDayValidated( Calendar selectedDay );
	}

}
