/*
 * Shows the access screen as a paged list. Its first entry opens itineraries, its last entry opens
 * plans, and the entries between them are access articles from the shared ArticleDAO. onCreate
 * either builds the item list from cached accesses or starts a web-service fetch with this
 * fragment as listener. onWSCallCompleted later stores the fetched accesses, rebuilds the list and
 * refreshes the adapter, page indicator and header, and onCreateView shows the loading view while
 * that fetch still runs. The accesses pair holds articles in first and image URLs in second: entry
 * 0 is the header image, and entry 1 (or entry 0 when it is the only one) goes to the plans
 * screen.
 */
package org.braviria.nice.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.data.Article;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.adapter.ANCAItemAdapter;
import org.braviria.nice.data.dao.ArticleDAO;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.util.ImageUtils;
import org.braviria.nice.view.RVPPageIndicator;
import org.braviria.nice.view.RecyclerViewPager;

public class AccessFragment extends Fragment implements View.OnClickListener,
                                                        WSCallTaskListener{

    private static final String TAG = "InfosFragment";
    /**
     * Screen name reported on resume. ArticleDetailFragment also reads it through getDefaultURI as
     * the prefix of access article screen names.
     */
    private static final String URI = "Acces_Plans";

    private ImageView _ivHeader;
    private RecyclerViewPager _recyclerView;
    private RVPPageIndicator _pageIndicator;
    private ANCAItemAdapter _adapter;
    private List<ANCAItemAdapter.ANCAItem> _itemList;
    private ArticleDAO _articleDAO;
    /**
     * The first list holds the articles shown between the two fixed items and the second holds
     * image URLs. It stays null until the DAO has accesses.
     */
    private Pair<List<Article>, List<String>> _accesses;
    private LinearLayout _loadingView;
    /**
     * Fetch started in onCreate. It is cleared only after a true result, so a false result leaves
     * it set though finished.
     */
    private AsyncTask<Void, Integer, Object> _wsTask;
    /**
     * Last clicked adapter position, or -1 when none. It outlives the view and is re-applied to
     * each new adapter in onViewStateRestored.
     */
    private int _selectedIndex = -1;

    public AccessFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        _articleDAO = DataManagerSingleton.getInstance().getArticleDAO();

        // With cached accesses the list is built before onCreateView needs it. Otherwise _itemList
        // stays null until the fetch reports back.
        if((_accesses = _articleDAO.getAccesses()) == null)
            _wsTask = _articleDAO.initArticles("ACCESSES", this);
        else
            constructItemList();
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(getResources().getString(R.string.access));
    }

    @Override
    public void onResume() {
        super.onResume();
        ((NiceAirportApplication) getActivity().getApplication()).gaSendScreen(URI);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.simple_recycler_page, container, false);
        _ivHeader = (ImageView) v.findViewById(R.id.header_image);
        _recyclerView = (RecyclerViewPager) v.findViewById(R.id.recycler_view);
        _pageIndicator = (RVPPageIndicator) v.findViewById(R.id.page_indicator);

        // _itemList is still null here while a fetch is pending; onWSCallCompleted hands the built
        // list over later through setItemList.
        _adapter = new ANCAItemAdapter(_itemList,  this);

        _recyclerView.setAdapter(_adapter);

        _pageIndicator.setRecyclerViewPager(_recyclerView);

        _loadingView = (LinearLayout) v.findViewById(R.id.loading);

        // If articles weren't fetched yet.
        if(_wsTask!= null && _wsTask.getStatus()!= AsyncTask.Status.FINISHED)
            _loadingView.setVisibility(View.VISIBLE);
            // If articles were already fetched.
        else if (_accesses!=null)
            setHeaderImage();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views are released with the view hierarchy, and onClick returns early once _recyclerView
        // is null.
        _recyclerView= null;
        _adapter = null;
        _loadingView = null;
        _pageIndicator = null;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(_adapter!= null)
            _adapter.setSelectedIndex(_selectedIndex);
    }

    @Override
    public void onClick(View v) {

        if(_recyclerView == null)
            return;
        int index = _recyclerView.getChildAdapterPosition(v);

        // -1 means the view has no adapter position.
        if(index!= -1){
            _selectedIndex = index;

            if(_adapter != null)
                _adapter.setSelectedIndex(index);

            // Position 0 is the itineraries item, the last position is the plans item, and each
            // position between maps to article index-1 because one fixed item precedes the
            // articles. For example, with 3 articles the count is 5: position 2 opens article 1
            // and position 4 opens plans.
            Fragment fragment = null;

            // Itineraries button
            if(index==0)
                fragment = new ItineraryFragment();
                // Plans button
            else if(index== (_adapter.getItemCount()-1))
                fragment = PlansFragment.newInstance(_accesses != null && _accesses.second != null
                                                    && _accesses.second.size() > 0
                                                        ? _accesses.second.get( _accesses.second.size()<= 1 ? 0 : 1)
                                                        : null);
                // Normal button
            else
                fragment = ArticleDetailFragment.newInstance("ACCESSES", index-1);

            if(fragment!= null)
                pushFragment(fragment);

        }
    }


    /**
     * Replaces the main content frame with slide animations and adds the transaction to the back
     * stack, so Back returns to this list.
     */
    private void pushFragment(Fragment fragment){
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

            // On a false result nothing is rebuilt and _wsTask is kept, but the loading view below
            // is hidden anyway.
            if((Boolean)result){
                // Accesses are stored even when the fragment is not added; the item list and views
                // are touched only when it is.
                _accesses = _articleDAO.getAccesses();
                // Change the data only if the fragment is attached to the activity.
                if(isAdded()){
                    constructItemList();
                    _adapter.setItemList(_itemList);
                    _pageIndicator.notifyDataSetChanged();
                    setHeaderImage();
                }

                _wsTask = null;
            }

            if(_loadingView!=null)
                _loadingView.setVisibility(View.GONE);
        }

    }

    /**
     * Loads the first image URL into the header. It does nothing without a header view, without
     * accesses, with no URLs or with a null first URL.
     */
    private void setHeaderImage(){
        if(_ivHeader!= null && _accesses!= null && _accesses.second!=null && !_accesses.second.isEmpty()){
            String imageUrl = _accesses.second.get(0);
            if(imageUrl!= null){
                // The loading animation is looked up through the header's parent, so it must sit
                // beside header_image in the layout.
                View loadingAnimation = ((View)_ivHeader.getParent()).findViewById(R.id.loading_anim);

                // Load the image in the header, using Universal Image Loader.
                ImageLoader.getInstance().displayImage(imageUrl,
                        _ivHeader, new ImageUtils.PlaceholderImageLoadingListener(loadingAnimation));
            }
        }
    }

    /**
     * Builds the list as the itineraries item, every access article, then the plans item, so its
     * size is article count + 2. It needs _accesses with a non-null first list, and Article
     * objects go in directly as ANCAItem entries.
     */
    private void constructItemList(){
        _itemList = new ArrayList<>();
        _itemList.add(new ANCAItemAdapter.BaseANCAItem(getString(R.string.itineraries), R.drawable.ic_routes_64));
        _itemList.addAll(_accesses.first);
        _itemList.add(new ANCAItemAdapter.BaseANCAItem(getString(R.string.plans), R.drawable.ic_plan_64));
    }

    public static String getDefaultURI() {
        return URI;
    }
}
