/*
 * Shows one news item, or the crisis/important-info alert, taking it from the shared NewsDAO when
 * stored and otherwise asking the DAO to fetch it with this fragment as the WSCallTaskListener.
 * onCreate picks the item and any fetch, onCreateView picks the crisis or normal layout and either
 * fills it or shows the loading view, and onWSCallCompleted reloads the item from the DAO and
 * fills the view once a fetch reports success. In crisis mode an optional CrisisFragmentDelegate
 * gets start and stop calls and restyles the action bar. The screen name goes to gaSendScreen at
 * most once per instance, either on resume or when delayed data arrives.
 */
package org.braviria.nice.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.PageIndicator;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.News;
import org.braviria.nice.data.adapter.ImagePagerAdapter;
import org.braviria.nice.data.dao.NewsDAO;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.view.ImageTextButton;

/**
 * Detail of one news.
 */
public class NewsDetailFragment extends Fragment implements WSCallTaskListener, View.OnClickListener{

    /**
     * Host-side hooks used only in crisis mode; setActionBarBackgroundAndTitleView is called with
     * (-1, -1) to reset the bar, and in the type-2 case its returned view must contain tv_title.
     */
    public interface CrisisFragmentDelegate {
        public void onCrisisFragmentStarted();
        public void onCrisisFragmentStopped();
        public View setActionBarBackgroundAndTitleView(int bkgResourceId, int titleLayoutId);
    }

    final private static String TAG = "NewsDetailFragment";
    /**
     * The suffixes sit between the list's base screen name and the news title in getURI.
     */
    private final static String URI_ARTICLE = "/Details_article_";
    private final static String URI_ALERT = "/Details_alerte_";
    private String _uri = URI_ARTICLE;
    private View _view;

    private News _news;
    private NewsDAO _newsDAO;
    private LinearLayout _loadingView;
    private int _newsId;
    /**
     * _gaSendDone keeps sendScreenName to one send per instance; _isCrisisInfo can also be
     * switched on in onCreateView when the loaded news has a non-zero type.
     */
    private boolean _gaSendDone = false, _isCrisisInfo;
    private CrisisFragmentDelegate _delegate;

    /**
     * Call this to create a new instance of this fragment.
     *
     * @param newsId The id of the news you want to display
     * @return fragment
     */
    public static NewsDetailFragment newInstance(int newsId) {
        // Stores the id under "newsId"; onCreate treats 0 as "show the DAO's current news" rather
        // than a real id.
        NewsDetailFragment newsDetailFragment = new NewsDetailFragment();

        Bundle args = new Bundle();
        args.putInt("newsId", newsId);
        newsDetailFragment.setArguments(args);

        return newsDetailFragment;
    }

    /**
     * Call this to create a new instance of this fragment, possibly in crisis info mode.
     *
     * @param isCrisisInfo set to true if this fragment should display the crisis info
     * @param checkUpdate set to true if you don't want this fragment to use the crisis info in the DB if
     * there is one, and fetch it from the server instead
     * @return fragment
     */
    public static NewsDetailFragment newInstance(boolean isCrisisInfo, boolean checkUpdate) {
        // "newsId" is left unset, so onCreate reads 0; checkUpdate true forces fetchCrisisInfo
        // even when the DAO already holds a crisis.
        NewsDetailFragment newsDetailFragment = new NewsDetailFragment();

        Bundle args = new Bundle();
        args.putBoolean("isCrisisInfo", isCrisisInfo);
        args.putBoolean("checkUpdate", checkUpdate);
        newsDetailFragment.setArguments(args);

        return newsDetailFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The DAO comes from a singleton, so getCurNews sees whatever NewsListFragment last passed
        // to setCurNews.
        _newsDAO = DataManagerSingleton.getInstance().getNewsDAO();

        Bundle args = getArguments();

        // These defaults apply when there are no arguments, as when NewsListFragment uses the
        // no-argument constructor; _newsId 0 then selects the current news.
        _isCrisisInfo = false;
        _newsId = 0;
        if(args != null) {
            _isCrisisInfo = args.getBoolean("isCrisisInfo", false);

            _newsId = args.getInt("newsId");
            Log.d(TAG, "News ID : " + _newsId);
        }


        if(_isCrisisInfo){
            _uri = URI_ALERT;
            //If we want actu, just check the DB
            if(!args.getBoolean("checkUpdate") && _newsDAO.getCrisisInfo() != null){
                _news = _newsDAO.getCrisisInfo();
            }else{
                _newsDAO.fetchCrisisInfo(this);
            }
        }else{
            //Test if we're asking for the current news first
            if(_newsId == 0){
                _uri = URI_ARTICLE;
                // No fetch is started in this branch, so if the DAO has no current news _news
                // stays null.
                _news = _newsDAO.getCurNews();
            }else{
                _uri = URI_ARTICLE;
                // A null result starts updateNews, and the "Update" callback repeats this lookup
                // by _newsId.
                _news = _newsDAO.getNews(_newsId);
                //If it wasn't stored, try to update the database
                if(_news == null)
                    _newsDAO.updateNews(this);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A news with a type other than 0 gets the crisis layout and crisis behaviour in onStart,
        // onStop and setActionBar, even if it was opened by id; _uri stays URI_ARTICLE in that
        // case.
        if (_isCrisisInfo || (_news != null && _news.getType() != 0)) {
            _isCrisisInfo = true;
            _view = inflater.inflate(R.layout.news_detail_crise, container, false);
        } else {
            _view = inflater.inflate(R.layout.news_detail, container, false);
            ImageTextButton shareBt = (ImageTextButton) _view.findViewById(R.id.share_bt);
            // Only the normal layout has a share button, which is why onClick handles only
            // share_bt.
            shareBt.setOnClickListener(this);
        }


        _loadingView = (LinearLayout) _view.findViewById(R.id.loading);

        // With no item yet, the loading view stays up until onWSCallCompleted hides it.
        if(_news == null){
            //If we don't have a current news, we're either
            //waiting to fetch info from the WS, so show progress bar
            _loadingView.setVisibility(View.VISIBLE);

        }else{
            if(_isCrisisInfo){
                fillViewCrise();
            }else{
                fillView();
            }
        }
        return _view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops view references so a fragment kept on the back stack does not hold its old view
        // hierarchy.
        _view = null;
        _loadingView = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!_isCrisisInfo) {
            getActivity().setTitle(getResources().getString(R.string.news));
        } else {
            // Without a delegate, crisis mode leaves the title and action bar as they are.
            if (_delegate != null) {
                _delegate.onCrisisFragmentStarted();
                setActionBar(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Does nothing while _news is still null; the fetch callbacks call sendScreenName again
        // once data arrives.
        sendScreenName();
    }

    @Override
    public void onStop(){
        super.onStop();
        if (_isCrisisInfo) {
            if (_delegate != null) {
                _delegate.onCrisisFragmentStopped();
                // setActionBar(true) clears the title and resets the bar with (-1, -1) when the
                // crisis screen stops.
                setActionBar(true);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.share_bt:
                onShareClick();
                break;
        }
    }

    /**
     * destroy or a missing news resets the bar; type 2 gets the important-info background and
     * imp_info title, and any other type, for example 1, gets bg_crisis_header with the title
     * layout's own text.
     */
    private void setActionBar(boolean destroy) {
        if (_isCrisisInfo && _delegate != null) {
            if (destroy || _news == null) {
                getActivity().setTitle("");
                _delegate.setActionBarBackgroundAndTitleView(-1, -1);
            } else {
                    if (_news.getType() == 2){
                        View view = _delegate.setActionBarBackgroundAndTitleView(R.drawable.bg_imp_info_header,
                                R.layout.crisis_action_bar_title);
                        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
                        tvTitle.setText(R.string.imp_info);
                    }
                    else _delegate.setActionBarBackgroundAndTitleView(R.drawable.bg_crisis_header,
                        R.layout.crisis_action_bar_title);
            }
        }
    }

    /**
     * Fills the view with the current news found
     */
    private void fillView(){
        // Assumes _news is non-null and the news_detail layout is inflated.
        ViewPager       viewPager       = (ViewPager)       _view.findViewById(R.id.view_pager);
        PageIndicator	pageIndicator	= (PageIndicator)
                _view.findViewById(R.id.page_indicator);
        ImageView       icon            = (ImageView)       _view.findViewById(R.id.news_corner_warning);
        TextView        title           = (TextView)        _view.findViewById(R.id.news_title);
        WebView         text            = (WebView)         _view.findViewById(R.id.news_text);

        //Fill the images adapter with every image the news might have
        if(_news.getPicturesURLs() != null && _news.getPicturesURLs().size() > 0){
            ImagePagerAdapter mAdapter = new ImagePagerAdapter(getActivity(), _news.getPicturesURLs());
            viewPager.setAdapter(mAdapter);
            pageIndicator.setViewPager(viewPager);
        }else{
            //If the news doesn't have any picture, hide the pager
            viewPager.setVisibility(View.GONE);
        }


        text.getSettings().setJavaScriptEnabled(true);

        text.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                Log.d("SVI WV", "url : " + urlString);
                //invalid scheme, replace with right one
                if(urlString.indexOf("file:///") == 0){
                    urlString = "https://mobile.airport.example/" + urlString.replace("file:///", "");
                }
                // Every link is handed to whatever app handles ACTION_VIEW, and returning true
                // keeps the WebView itself from navigating.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(urlString));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    //no app handles this link: nothing opens
                }

                return true;
            }
        });

        title.setText(_news.getTitle());

        String date = DateUtils.formatDateTime(getActivity(), _news.getPublishedDateStamp(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
        String upperFirstChar = Character.toUpperCase(date.charAt(0)) + date.substring(1);


        //Display news information in webView while using local css styling
        text.loadDataWithBaseURL("file:///android_asset/",
                getResources().getString(R.string.link_css) + _news.getBody(),
                "text/html", "UTF-8", null);
    }

    /**
     * Fills the view with the crisis info.
     */
    private void fillViewCrise() {

        // Guards calls from setCrisis and the fetch callback when no crisis is loaded.
        if (_news == null) {
            return;
        }

        TextView subject = (TextView) _view.findViewById(R.id.news_title);
        subject.setText(_news.getTitle());

        WebView content = (WebView) _view.findViewById(R.id.news_text);

        content.getSettings().setJavaScriptEnabled(true);

        // The body is wrapped in an alertNew div after the stylesheet link, so the crisis look
        // comes from that CSS.
        StringBuilder sb = new StringBuilder();
        sb.append(getResources().getString(R.string.link_css));
        sb.append("<div class='alertNew'>");
        sb.append("<p>" + _news.getBody() + "</p>");
        sb.append("</div>");
        Log.d(TAG, "actu content : " + sb.toString());

        content.loadDataWithBaseURL("file:///android_asset/", sb.toString(), "text/html", "UTF-8", null);

        // Unlike fillView, links in the crisis page load inside this same WebView.
        content.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView webView, String urlString)
            {
                webView.loadUrl(urlString);
                return true;
            }
        });

        //WebView won't allow to open external app by itself
        content.getSettings().setSupportMultipleWindows(true);
        // With multiple windows supported, links that ask for a new window come here; the URL is
        // read from the last hit test and opened externally, and returning false tells the WebView
        // that no window was created.
        content.setWebChromeClient(new WebChromeClient() {
            public boolean onCreateWindow(WebView webView, boolean dialog, boolean userGesture, Message resultMsg)
            {
                WebView.HitTestResult result = webView.getHitTestResult();
                String url = result.getExtra();
                //No link behind the new window (opened from script): nothing to open
                if (url != null) webView.getContext().startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return false;
            }
        });
    }

    /**
     * Shares the news that is displayed
     */
    public void onShareClick(){
        // Sharing does nothing until a news item is loaded.
        if(_news == null) return;
        Resources resources = getResources();
        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        // The text is share_news_template filled with the title and URL, the subject is the title,
        // and the user picks the target app from a chooser.
        emailIntent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.share_news_template, _news.getTitle(), _news.getUrl()));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, _news.getTitle());
        emailIntent.setType("text/plain");

        startActivity(Intent.createChooser(emailIntent, resources.getString(R.string.share_title)));

    }

    /**
     * Called when the WSTask is done
     *
     * @param result The object returned
     * @param tag the tag specified in the task
     */
    @Override
    public void onWSCallCompleted(Object result, String tag) {
        // "Update" comes from the updateNews call made in onCreate; a Boolean true result means
        // the DAO was refreshed.
        if(tag.equals("Update")){
            if((Boolean)result){
                //If the news that was pointed at wasn't in the DB, try getting it again
                if(_newsId != 0){
                    // Only an id lookup waits on this callback, since the current-news path
                    // (_newsId 0) never starts an update.
                    _news = _newsDAO.getNews(_newsId);

                    if(isAdded()){
                        //Remove progress bar and fill in the inflated view, left empty if the news is still absent
                        if(_news != null) fillView();
                        _loadingView.setVisibility(View.GONE);
                    }
                    sendScreenName();
                }
            }

        } else if (tag.equals("FETCH_CRISIS")) {
            //If we were checking for the crisis info, fill in the UI
            if ((Boolean) result && (_news = _newsDAO.getCrisisInfo()) != null) {
                // Success needs both a true result and a crisis now stored in the DAO; the
                // assignment in the condition loads it into _news.
                sendScreenName();
                if (isAdded()) {
                    // The action bar is styled before filling so its header matches the news type.
                    setActionBar(false);
                    fillViewCrise();
                    _loadingView.setVisibility(View.GONE);
                }

            } else {
                //We failed to get data from the server, show try again btn
                if (isAdded()) {
                    // Only layouts that define an error view show it; without one the method
                    // returns early and the loading view stays visible.
                    View tryAgain = _view.findViewById(R.id.error);
                    if (tryAgain == null) {
                        return;
                    }
                    tryAgain.setVisibility(View.VISIBLE);
                    _loadingView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * @return the extended URI to send to GA
     */
    public String getURI() {
        // Example: "Actualites" + "/Details_article_" + the title; callers must ensure _news is
        // non-null, as sendScreenName does.
        return NewsListFragment.getDefaultURI() + _uri + _news.getTitle();
    }

    /**
     * Sends the screen name to GA when not already sent.
     */
    private void sendScreenName() {
        // Sends only when attached, not already sent and with a loaded news; a call that fails
        // these checks leaves the flag unset so a later call can still send.
        if (isAdded() && !_gaSendDone && _news != null) {
            ((NiceAirportApplication)getActivity().getApplication()).gaSendScreen(getURI());
            _gaSendDone = true;
        }
    }

    /**
     * Store the given delegate
     *
     * @param delegate the delegate to assign
     */
    public void setCrisisFragmentDelegate(CrisisFragmentDelegate delegate) {
        // Set it before onStart, or the crisis start callback and action-bar styling are skipped.
        _delegate = delegate;
    }

    /**
     * @return True if this instance displays the crisis info
     */
    public boolean isCrisisInfo() {
        return _isCrisisInfo;
    }

    /**
     * Set given crisis as the current crisis and update UI accordingly. If crisis is null, fetch
     * data from server
     *
     * @param crisis the crisis info to show
     */
    public void setCrisis(News crisis) {
        _news = crisis;
        if (isAdded()) {
            if (_delegate != null) {
                setActionBar(false);
            }
            // A null crisis shows the loading view and fetches again; the result comes back
            // through "FETCH_CRISIS".
            if (_news == null) {
                _loadingView.setVisibility(View.VISIBLE);
                _newsDAO.fetchCrisisInfo(this);
            } else {
                fillViewCrise();
            }
        } else {
            // When not attached, the arguments are changed so that the next onCreate fetches from
            // the server instead of using the stored crisis.
            if (_news == null) {
                //Set the argument to "check the server for news" if We're not attached to a
                //view, because we'll need to fetch news when we get attached
                Bundle args = getArguments();
                args.putBoolean("checkUpdate", true);
            }
        }
    }
}
