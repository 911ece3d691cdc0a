/*
 * Lists article titles for the INFOS or SERVICES type passed as an argument, taken from the shared
 * ArticleDAO or fetched through it when not yet loaded. A fetch started in onCreate reports back
 * through onWSCallCompleted, which reloads the articles and swaps the adapter's titles. The
 * loading view shows while the task runs, and the task is cancelled if the fragment detaches
 * first. Tapping row n pushes ArticleDetailFragment for the same type and position n, so rows
 * follow the DAO list's order.
 */
package org.braviria.nice.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.data.Article;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.adapter.StringsAdapter;
import org.braviria.nice.data.dao.ArticleDAO;
import org.braviria.nice.listener.WSCallTaskListener;

public class ArticleListFragment extends Fragment implements
        AdapterView.OnItemClickListener,
        WSCallTaskListener {

    private static final String TAG = "ArticleListFragment";
    private StringsAdapter _listAdapter;

    private List<Article> _articlesList;
    private ListView _listView;
    private ArticleDAO _articleDAO;
    private int _titleRes;
    private String _type;
    private LinearLayout _loadingView;
    /**
     * Pending fetch; cleared on a true result or when the fragment detaches.
     */
    private AsyncTask<Void, Integer, Object> _wsTask;
    private String _uri = "";

    public static ArticleListFragment newInstance(int titleRes, String type) {

        ArticleListFragment instance = new ArticleListFragment();

        Bundle args = new Bundle();
        args.putInt("titleRes", titleRes);
        args.putString("type", type);

        instance.setArguments(args);

        return instance;
    }

    public ArticleListFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        _articleDAO = DataManagerSingleton.getInstance().getArticleDAO();

        Bundle args = getArguments();

        if(args == null)
            return;

        _titleRes = args.getInt("titleRes");
        // Any other type leaves the list null and the screen name empty, and still starts a fetch
        // for that type.
        _type = args.getString("type", "");

        if(_type.equals("INFOS")){
            _articlesList = _articleDAO.getInfos();
            _uri = "Infos_utiles";
        }
        else if(_type.equals("SERVICES")) {
            _articlesList = _articleDAO.getServices();
            _uri = ParkingsFragment.getDefaultURI()+"/Service_plus";
        }

        if(_articlesList == null)
            _wsTask = _articleDAO.initArticles(_type, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(getResources().getString(_titleRes));
    }

    @Override
    public void onResume() {
        super.onResume();
        ((NiceAirportApplication)getActivity().getApplication()).gaSendScreen(_uri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.simple_list, container, false);

        _listView = (ListView)view.findViewById(R.id.list);

        // Fill the list with the article titles.
        _listAdapter = new StringsAdapter(getActivity(), getTitles(_articlesList));

        // The titles may be null while the fetch runs, because getTitles returns null for a null
        // list.
        _listView.setAdapter(_listAdapter);
        _listView.setOnItemClickListener(this);

        _loadingView = (LinearLayout)view.findViewById(R.id.loading);

        if(_wsTask!= null && _wsTask.getStatus()!= AsyncTask.Status.FINISHED)
            _loadingView.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A running fetch is cancelled with interruption when the fragment detaches, and the log
        // records whether cancel succeeded.
        if(_wsTask!= null && _wsTask.getStatus()!= AsyncTask.Status.FINISHED){
            Log.d(TAG, "ASYNCTAKCANCELLED = "+_wsTask.cancel(true));
            _wsTask = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is the index into the DAO list, since getTitles keeps the list's order.
        Fragment fragment = ArticleDetailFragment.newInstance(_type, position);

        FragmentTransaction ft = this.getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.content_frame, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onWSCallCompleted(Object result, String operation) {
        // Articles list fetched.
        if(operation.equals("initArticles") && result instanceof Boolean){

            if((Boolean)result){
                if(_type.equals("INFOS")){
                    _articlesList = _articleDAO.getInfos();

                }
                else if(_type.equals("SERVICES"))
                    _articlesList = _articleDAO.getServices();

                // The adapter was created in onCreateView, possibly with null titles, and receives
                // the loaded titles here.
                _listAdapter.setList(getTitles(_articlesList));

                _wsTask = null;
            }

            // The loading view is hidden on a false result too, which leaves the list as it was.
            _loadingView.setVisibility(View.GONE);
        }

    }

    /**
     * Maps articles to titles in order. A null list gives null and an empty list gives an empty
     * list.
     */
    private List<String> getTitles(List<Article> articles){
        if(articles== null)
            return null;

        List<String> list= new ArrayList<>();

        for(Article a: articles)
            list.add(a.getTitle());

        return list;
    }

}
