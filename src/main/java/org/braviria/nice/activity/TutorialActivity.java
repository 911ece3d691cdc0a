/*
 * Shows the tutorial articles in a swipeable pager with a page indicator and a close button, and
 * reports each page viewed as an analytics screen. On creation it asks the shared data manager's
 * article DAO for the tutorial. If none is loaded yet, it shows a loading layout, requests the
 * articles with itself as listener, and builds the pager once the "initArticles" callback reports
 * success. Screens are sent through the application object with a one-based page number appended
 * to a fixed path.
 */
package org.braviria.nice.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.PageIndicator;

import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.data.Article;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.adapter.ArticlePagerAdapter;
import org.braviria.nice.data.dao.ArticleDAO;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.view.RoundButton;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TutorialActivity extends Activity implements View.OnClickListener, WSCallTaskListener {

	private final static String TAG = "TutorialActivity";
	/**
	 * Prefix of the analytics screen names; a one-based page number is appended, so pager position
	 * 0 is sent as page_1.
	 */
	private final static String URI = "Infos_utiles/Tutoriel/page_";

	private ViewPager _vp;
	private PageIndicator _pi;
	private RoundButton _closeButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ArticleDAO articleDAO = DataManagerSingleton.getInstance()
				.getArticleDAO();
		List<Article> tuto = articleDAO.getTuto(this);

		// A null list means the tutorial is not loaded yet, so the loading layout stays until
		// onWSCallCompleted swaps in the tutorial layout.
		if (tuto == null) {
			setContentView(R.layout.loading_layout);
			findViewById(R.id.loading).setVisibility(View.VISIBLE);
			articleDAO.initArticles("TUTO", this);
		} else {
			displayTuto(tuto);
		}
	}

	/**
	 * Reports the current page on every resume; before displayTuto has run _vp is null, so page 1
	 * is sent.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Google Analytics
		((NiceAirportApplication) getApplication()).gaSendScreen(URI
				+ (_vp != null ? 1 + _vp.getCurrentItem() : 1));
	}

	@Override
	public void onClick(View v) {
		// Only the close button registers this activity as its click listener.
		if (v == _closeButton) {
			Log.d(TAG, "Finishing tutorial");
			finish();
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	private void displayTuto(List<Article> articles) {
		setContentView(R.layout.tutorial);

		_vp = (ViewPager) findViewById(R.id.view_pager);
		_vp.setAdapter(new ArticlePagerAdapter(this, articles));

		_pi = (PageIndicator) findViewById(R.id.page_indicator);
		_pi.setViewPager(_vp);

		_closeButton = (RoundButton) findViewById(R.id.close_button);
		_closeButton.setOnClickListener(this);

		// initGA puts its listener on _pi, so it must run after _pi is found and bound to the
		// pager.
		initGA();
	}

	@Override
	public void onWSCallCompleted(Object result, String taskName) {
		// The result is cast to Boolean; a false result leaves the loading layout on screen.
		if (taskName.equals("initArticles") && (Boolean) result) {
			displayTuto(DataManagerSingleton.getInstance().getArticleDAO().getTuto());
		}
	}

	/**
	 * The page listener goes on the indicator bound to the pager, and the zero-based position is
	 * shifted by one to match URI numbering.
	 */
	public void initGA() {
		_pi.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Google Analytics
				((NiceAirportApplication) getApplication()).gaSendScreen(URI
						+ (position + 1));
			}

			// Ne sert à rien
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			// Scroll progress is ignored; only page selection is reported.
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
		});
	}
}
