/*
 * Shows a message with optional extra text, either straight away or after a loading phase. With
 * showLoading set, onCreateView shows the loading view and hides the content; a later call to
 * showMessage swaps them and fills in the text.
 */
package org.braviria.nice.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.braviria.nice.R;

public class InformationDialogFragment extends DialogFragment implements View.OnClickListener {
	
	private static final String TAG = "InformationDialogFragment";
	/**
	 * Read from the arguments; decides whether the view starts in loading mode.
	 */
	private boolean _showLoading;
	private String _msg;
	private LinearLayout _loadingView;
	private RelativeLayout _content;
	private TextView _tvMessage;
	private TextView _tvExtra;
	private String _extra;
		
	public static InformationDialogFragment newInstance(boolean showLoading, String message, String extra) {
		InformationDialogFragment f = new InformationDialogFragment();

		Bundle args = new Bundle();
		args.putBoolean("showLoading", showLoading);
		args.putString("message", message);
		args.putString("extra", extra);
		
		f.setArguments(args);

		return f;
	}
	

	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		
		setStyle( STYLE_NORMAL, R.style.NiceDialogStyle );
		
		Bundle args = getArguments();
		
		// Arguments come from newInstance; without them there is nothing to show, so the dialog
		// closes.
		if (args == null) {
			this.dismiss();
			return;
		}
		
		_showLoading = args.getBoolean("showLoading");
		_msg = args.getString("message");
		_extra = args.getString("extra");

				
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		
		// A tap outside the dialog no longer closes it; the close button and Back still do.
		this.getDialog().setCanceledOnTouchOutside(false);
		
		View view = inflater.inflate( R.layout.information_dialog, container, false );
		_content = (RelativeLayout) view.findViewById(R.id.dialog_content);
	
		// Close button
		ImageButton closeButton = (ImageButton) view.findViewById( R.id.close_button );
		closeButton.setOnClickListener( this );
		
		_tvMessage = (TextView) view.findViewById( R.id.information_text );
		_tvExtra =  (TextView) view.findViewById( R.id.information_extra );
				
		if(_showLoading){
			_loadingView = (LinearLayout) view.findViewById( R.id.loading );
			_loadingView.setVisibility(View.VISIBLE);
			_content.setVisibility(View.GONE);
			
		}else{
			fillView();
		}
		
		
		return view;
	}

	@Override
	public void onClick(View v) {
		// Dismiss
		dismiss();
		
	}
	
	private void fillView(){

		_tvMessage.setText( _msg );
		_tvExtra.setText( _extra );
	}
	
	public void showMessage(){
		
		// Called from outside once loading is done. Before the fragment is attached its views do
		// not exist, so the call is ignored.
		if (!isAdded()) return;
				
		// No loading view on a dialog made without one (showLoading false).
		if (_loadingView != null) _loadingView.setVisibility(View.GONE);
		_content.setVisibility(View.VISIBLE);
		
		fillView();
		
	}
	
	public void showMessage(String message, String extra){
		
		if (!isAdded()) return;
				
		// A null message keeps the text given at creation, while a null extra clears the extra
		// line.
		if(message != null) _msg = message;
		
		_extra = extra == null ? "" : extra;
		
		showMessage();
		
	}
}
