/*
 * Shows one article as an image, a title and an HTML body in a WebView, chosen by a type and a
 * position passed as arguments. onCreate resolves the article through ArticleDAO: INFOS comes from
 * the list without the contact article, and every other type comes from getArticles(type). It also
 * builds the screen name reported in onResume from the type and title. fillView fills the layout
 * and sends each link the page tries to open to an external viewer.
 */
package org.braviria.nice.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.data.Article;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.dao.ArticleDAO;

public class ArticleDetailFragment extends Fragment {
    private static final String TAG = "ArticleDetailFragment";
    private static final String SERV_PLUS_URI = "/Service_plus/";

    private String _type;
    protected Article _article;
    /**
     * Screen name; it stays empty for types other than SERVICES, INFOS and ACCESSES.
     */
    private String _uri="";

    /**
     * position indexes the DAO list for the type: AccessFragment passes its adapter position minus
     * one, and ArticleListFragment passes the tapped row.
     */
    public static ArticleDetailFragment newInstance(String type, int position) {
        ArticleDetailFragment instance = new ArticleDetailFragment();

        Bundle args = new Bundle();
        args.putString("type", type);
        args.putInt("position", position);

        instance.setArguments(args);

        return instance;
    }

    public ArticleDetailFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        Bundle args = getArguments();

        // Without arguments _article stays null, so onStart and fillView skip their work.
        if(args == null)
            return;

        _type = args.getString("type");

        int position = args.getInt("position");

        ArticleDAO articleDAO = DataManagerSingleton.getInstance().getArticleDAO();

        // The list must already be loaded in the DAO and position must be in range, since get is
        // called directly.
        if(_type.equals("INFOS"))
            _article = articleDAO.getInfosWithoutContactArticle().get(position);
        else
            _article = articleDAO.getArticles(_type).get(position);

        if(_type.equals("SERVICES"))
            _uri = ParkingsFragment.getDefaultURI()+SERV_PLUS_URI+_article.getTitle();
        else if(_type.equals("INFOS"))
            _uri = InfosFragment.getDefaultURI()+"/"+_article.getTitle();
        else if(_type.equals("ACCESSES"))
            _uri = AccessFragment.getDefaultURI()+"/"+_article.getTitle();

    }

    @Override
    public void onStart() {
        super.onStart();
        if(_article!= null)
            getActivity().setTitle(_article.getTitle());
    }

    @Override
    public void onResume() {
        super.onResume();
        ((NiceAirportApplication) getActivity().getApplication()).gaSendScreen(_uri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.simple_article, container, false);

        fillView(view);

        return view;
    }

    protected void fillView(View view){
        if(_article!= null && view!= null){

            final ImageView articleImage = (ImageView)view.findViewById(R.id.article_image);
            final TextView articleTitle = (TextView)view.findViewById(R.id.article_title);
            WebView articleBody = (WebView)view.findViewById(R.id.article_text);

            articleBody.getSettings().setJavaScriptEnabled(true);
            articleBody.getSettings().setAllowFileAccess(false);
            articleBody.getSettings().setAllowFileAccessFromFileURLs(false);
            articleBody.getSettings().setAllowUniversalAccessFromFileURLs(false);
            articleBody.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Open link in browser.
                    Log.d("SVI WV", "url : "+url);

                    String urlPrepared = url;

                    if( url.indexOf("file:///") == 0 ){
                        urlPrepared="https://mobile.airport.example/"+url.replace("file:///","");
                    }

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(urlPrepared));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // No app handles this link: nothing opens.
                    }
                    // Returning true keeps the WebView from loading any link itself, whether or
                    // not an app opened it.
                    return true;

                }
            });

            if(_article.getPictureURL()!=null)
                ImageLoader.getInstance().displayImage(_article.getPictureURL(), articleImage);
            else
                articleImage.setVisibility(View.GONE);

            if(articleTitle!= null)
                articleTitle.setText(_article.getTitle());

            // The link_css string is placed before the body, and the asset base URL lets relative
            // references in it resolve under the app's assets.
            String textToDisplay = getResources().getString(R.string.link_css) + _article.getBody();
            Log.d(TAG, textToDisplay);
            articleBody.loadDataWithBaseURL("file:///android_asset/", textToDisplay, "text/html", "UTF-8", null);
        }
    }



}
