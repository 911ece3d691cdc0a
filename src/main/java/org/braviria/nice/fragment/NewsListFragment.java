/*
 * Lists the stored news from the shared NewsDAO and opens a NewsDetailFragment for the tapped
 * item. onCreate asks the DAO for the list with this fragment as listener, and a null list sets
 * _waitingforData so onCreateView shows the loading view until the "Update" callback. The refresh
 * button starts updateNews and fetchCrisisInfo and spins until "Update" completes; crisis results
 * are not handled here, since onWSCallCompleted reacts only to "Update". The class also gives out
 * the base screen name that detail screens build on.
 */
package org.braviria.nice.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.News;
import org.braviria.nice.data.adapter.NewsAdapter;
import org.braviria.nice.data.dao.NewsDAO;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.view.RefreshButton;

/**
 * List all the news
 */
public class NewsListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, WSCallTaskListener {

    final private static String TAG = "NewsListFragment";
    /**
     * The screen name for this list is also the prefix of detail screen names, through
     * getDefaultURI.
     */
    private final static String URI = "Actualites";

    private NewsDAO _newsDAO;
    private List<News> _newsList;
    private ListView _newsListView;
    private LinearLayout _loadingView;
    private RefreshButton _refreshBt;



    //Set this var to know if we need to wait for a server fetch
    //to fill this fragment with data
    private boolean _waitingforData;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _newsDAO = DataManagerSingleton.getInstance().getNewsDAO();
        // The DAO receives this fragment as listener; a null list means nothing was stored, and
        // data then arrives through an "Update" callback.
        _newsList = _newsDAO.getNewsList(this);

        //If we didn't have anything stored, we fetch from server
        if(_newsList == null){
            _waitingforData = true;
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(getResources().getString(R.string.news));
    }

    @Override
    public void onResume(){
        // Sends the screen name and starts a crisis fetch on every resume, not only the first.
        super.onResume();
        ((NiceAirportApplication)getActivity().getApplication()).gaSendScreen(URI);

        //Get the crisis alert available on server
        _newsDAO.fetchCrisisInfo(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.simple_list, container, false);

        inflatedView.findViewById(R.id.refresh_layout).setVisibility(View.VISIBLE);

        _refreshBt = (RefreshButton) inflatedView.findViewById(R.id.refresh_bt);
        _refreshBt.setOnClickListener(this);

        _newsListView = (ListView) inflatedView.findViewById(R.id.list);
        _newsListView.setOnItemClickListener(this);
        // fillView needs only the list view, so it can run before the loading view is found; it
        // does nothing while the list is null.
        fillView();

        _loadingView = (LinearLayout) inflatedView.findViewById(R.id.loading);

        if(_waitingforData){
            //Add a loading bar
            _loadingView.setVisibility(View.VISIBLE);
        }

        return inflatedView;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        _newsListView = null;
        _loadingView = null;
        _refreshBt = null;
    }

    @Override
    public void onClick(View view) {
        //If we clicked the refresh button, try to update by checking the server
        if (view == _refreshBt) {
            // Its "Update" callback is what stops the rotation started below.
            _newsDAO.updateNews(this);

            //Check for a crisis info too
            _newsDAO.fetchCrisisInfo(this);

            _refreshBt.startRotationAnimation();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
        // The tapped News becomes the DAO's current news, and the detail fragment is built without
        // arguments, so its onCreate reads id 0 and shows getCurNews.
        News clickedNews = (News) listView.getItemAtPosition(position);

        //Set the clicked news as the current news to show
        _newsDAO.setCurNews(clickedNews);

        //Start a NewsDetailFragment and fill in the container view with it
        replaceWithFragment(new NewsDetailFragment());
    }


    /**
     * Fill in the view with content from the news controller
     */
    private void fillView(){
        // Does nothing when the list is null, leaving the list view empty.
        if(_newsList != null) _newsListView.setAdapter(new NewsAdapter(getActivity(), _newsList));
    }

    /**
     * Replace the current fragment with the given one
     *
     * @param newFragment the fragment that is going to be shown
     */
    private void replaceWithFragment(NewsDetailFragment newFragment){
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // The first pair animates going forward and the second pair runs when the back stack is
        // popped.
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // Replace whatever is in the container view with new fragment,
        // and add the transaction to the back stack
        // Commit the transaction
        transaction.replace(R.id.content_frame, newFragment);
        // Going back pops to this list, whose view is rebuilt through onCreateView.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Called when the WSTask is done
     *
     * @param result The object returned
     * @param tag the tag specified in the task
     */
    @Override
    public void onWSCallCompleted(Object result, String tag) {
        // Other tags, such as the crisis fetch's, are ignored.
        if(tag.equals("Update")){
            //Check if we're still attached to an activity
            if(!isAdded())
                return;

            //If we were refreshing, stop the animation
            if(_refreshBt != null)
                _refreshBt.stopRotationAnimation();

            _waitingforData = false;
            // On failure the old list stays in place and only a toast is shown.
            if((Boolean)result == false){
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
            }else{
                _newsList = _newsDAO.getNewsList();
                // When not visible, the new list is kept and the adapter gets it on the next
                // onCreateView.
                if(isVisible()) fillView();
            }
            // The loading view is hidden on both success and failure.
            _loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * @return the default URI to send to GA when user enters this fragment
     */
    public static String getDefaultURI() {
        return NewsListFragment.URI;
    }

}
