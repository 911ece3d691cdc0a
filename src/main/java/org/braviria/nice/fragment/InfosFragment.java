/*
 * Lists information articles under a fixed first row that opens the tutorial activity. Titles come
 * from the article DAO's infos list. If that list is null, onCreate starts a web service load with
 * a loading view, and onWSCallCompleted appends the titles when the load succeeds. Tapping any
 * other row opens the article at position minus one in an ArticleDetailFragment pushed onto the
 * back stack.
 */
package org.braviria.nice.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.activity.TutorialActivity;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.data.Article;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.adapter.StringsAdapter;
import org.braviria.nice.data.dao.ArticleDAO;
import org.braviria.nice.listener.WSCallTaskListener;

public class InfosFragment extends Fragment implements AdapterView.OnItemClickListener, WSCallTaskListener {

	private static final String TAG = "InfosFragment";

	private static final String URI = "Infos_utiles";

	private ArticleDAO _articleDAO;
	private List<Article> _infosList;
	private List<String> _titlesList;
	private StringsAdapter _listAdapter;
	private ListView _listView;
	private LinearLayout _loadingView;

	/**
	 * Kept so onCreateView can show the loading view while the load is still running; cleared
	 * after a successful load.
	 */
	private AsyncTask<Void, Integer, Object> _wsTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(false);
		_articleDAO = DataManagerSingleton.getInstance().getArticleDAO();
		// Null means the articles are not loaded yet, which triggers the web service call below.
		_infosList = _articleDAO.getInfosWithoutContactArticle();
		_titlesList = new ArrayList<String>();
		// The tutorial takes index 0, so article rows start at position 1.
		_titlesList.add(getResources().getString(R.string.tuto));
		if (_infosList == null) {
			_wsTask = _articleDAO.initArticles("INFOS", this);
		} else {
			_titlesList.addAll(Article.getTitles(_infosList));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.simple_list, container, false);

		_listView = (ListView) view.findViewById(R.id.list);
		_listAdapter = new StringsAdapter(getActivity(), _titlesList);
		_listView.setAdapter(_listAdapter);
		_listView.setOnItemClickListener(this);

		_loadingView = (LinearLayout) view.findViewById(R.id.loading);
		// The loading view is shown only when a load exists and has not finished.
		if (_wsTask != null && _wsTask.getStatus() != AsyncTask.Status.FINISHED) {
			_loadingView.setVisibility(View.VISIBLE);
		}

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Set title
		getActivity().setTitle(getResources().getString(R.string.infos));
	}

	@Override
	public void onResume() {
		super.onResume();
		((NiceAirportApplication) getActivity().getApplication()).gaSendScreen(URI);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (position == 0) {
			// Tutoriel
			startActivity(new Intent(getActivity(), TutorialActivity.class));
		} else {
			// Row 0 is the tutorial, so row n maps to article index n − 1; for example, row 3
			// opens index 2.
			ArticleDetailFragment f = ArticleDetailFragment.newInstance("INFOS", position - 1);

			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left,R.anim.slide_in_left,R.anim.slide_out_right);
			transaction.replace(R.id.content_frame, f);
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}

	@Override
	public void onWSCallCompleted(Object result, String task) {
		if (task.equals("initArticles")) {
			// On false, the loading view is hidden but no titles are added, and _wsTask stays set.
			if (result instanceof Boolean) {
				if ((Boolean) result) {
					_infosList = _articleDAO.getInfosWithoutContactArticle();
					_titlesList.addAll(Article.getTitles(_infosList));
					// Titles are appended to the same list the adapter was built with, then handed
					// to the adapter again.
					_listAdapter.setList(_titlesList);
					_wsTask = null;
				}	
				_loadingView.setVisibility(View.GONE);
			}
		}
	}

	public static String getDefaultURI() {
		return URI;
	}
}
