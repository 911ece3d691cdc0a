/*
 * Displays a given URL in a WebView built in code, with JavaScript and multiple windows enabled,
 * and reports an analytics screen made of the caller's parent path plus a suffix. newInstance
 * stores the arguments in a Bundle; onCreate reads them back and picks the suffix from the URL,
 * and onStart sets the title, overriding it for one URL prefix.
 */
package org.braviria.nice.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;

public class WebViewFragment extends Fragment {

	private static final String TAG = "WebViewFragment";

	private static final String URI_BOOK_SPACE = "/Reserver_votre_place";
	private static final String URI_BOOKING = "/Mes_reservations";

	private String _url;
	private String _title;
	private String _parent;
	/**
	 * Stays empty unless the URL matches one of the two booking pages exactly, so other pages
	 * report only the parent path.
	 */
	private String _screenUri = "";

	/**
	 * Without a title argument, onStart leaves the activity title unchanged unless the club prefix
	 * matches.
	 */
	public static WebViewFragment newInstance(String url, String parent) {
		WebViewFragment fragment = new WebViewFragment();
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putString("parent", parent);
		fragment.setArguments(args);
		return fragment;
	}

	public static WebViewFragment newInstance(String url, String parent, String title) {
		WebViewFragment fragment = new WebViewFragment();
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putString("parent", parent);
		args.putString("title", title);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();

		// The url argument is required: it is dereferenced here and in onStart.
		_url = args.getString("url");
		_parent = args.getString("parent");
		_title = args.getString("title");

		// Exact string comparisons; a URL with any other query string falls through, and the
		// prefix case leaves _screenUri empty.
		if (_url.equals("https://app-booking.parking-portal.example/booking/cpbookingsearch.aspx")) {
			_screenUri = URI_BOOK_SPACE;
		}
		else if (_url.equals("https://booking.parking-portal.example/singleclient/login.aspx?MODE=CONNECT")) {
			_screenUri = URI_BOOKING;
		}
		else if (_url.startsWith("https://booking.parking-portal.example/singleclient/login.aspx?MODE=CONNECT&LG=")) {
			// Club
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.setWebChromeClient(new WebChromeClient()
		{
			// Each window the page asks for gets a fresh WebView handed back through the transport
			// message; returning true tells the page the window was created.
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
			{
				WebView newWebView = new WebView(getActivity());
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newWebView);
				resultMsg.sendToTarget();

				return true;
			}
		});
		webView.loadUrl(_url);
		return webView;
	}

	@Override
	public void onStart() {
		super.onStart();

		if (_title != null) {
			getActivity().setTitle(_title);
		}

		// Checked after the title argument, so for this prefix the club title wins.
		if (_url.startsWith("https://booking.parking-portal.example/singleclient/login.aspx?MODE=CONNECT&LG=")) {
			// Club
			getActivity().setTitle(getResources().getString(R.string.club));
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// On notifie Google Analytics que l'écran courant a changé
		((NiceAirportApplication) getActivity().getApplication()).gaSendScreen(getURI());
	}

	private String getURI() {
		// For example, the parent path followed by "/Mes_reservations" for the booking list page.
		return _parent + _screenUri;
	}
}
