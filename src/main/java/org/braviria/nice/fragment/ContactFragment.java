/*
 * Shows the contact article from the "INFOS" category, with a button that opens a mail composer.
 * onCreate takes the article from the DAO's cache when the category is loaded. Otherwise it asks
 * the DAO to load the category, and the callback fills the view once it arrives, if a view exists
 * by then. onCreateView either fills the view at once or shows a loading panel, which that
 * callback later hides. _article and fillView are inherited from ArticleDetailFragment.
 */
package org.braviria.nice.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.Urls;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.data.Article;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.dao.ArticleDAO;
import org.braviria.nice.listener.WSCallTaskListener;

public class ContactFragment extends ArticleDetailFragment implements View.OnClickListener {

    public static final String TAG = "ContactFragment";
    private static final String URI = "Contact";
    /**
     * Used both as the mailto target and as the EXTRA_EMAIL recipient.
     */
    private static String MAIL = "contact@airport.example";

    /**
     * Shared between onCreateView and the load callback, so the callback checks it for null in
     * case it runs before any view exists.
     */
    private LinearLayout _loadingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ArticleDAO articleDAO = DataManagerSingleton.getInstance().getArticleDAO();
        List<Article> contacts = articleDAO.getArticles("INFOS");

        // Only a null list starts a load. An empty list counts as loaded, so _article stays null
        // and no request is made.
        if (contacts == null) {
            articleDAO.initArticles("INFOS", new WSCallTaskListener() {

                @Override
                public void onWSCallCompleted(java.lang.Object result, String taskID) {
                    // Only the "initArticles" task with a Boolean result is handled. The Boolean's
                    // value is not checked, so a false result still re-reads the cache, and that
                    // can give a null article.
                    if (taskID.equals("initArticles") && result instanceof Boolean) {
                        _article = getContactArticle(articleDAO.getArticles("INFOS"));
                        // If the callback fires before onCreateView or after the view is gone,
                        // only _article is set, and a later onCreateView fills the view from it.
                        if (isAdded() && getView() != null) {
                            fillView(getView());

                            if (_loadingView != null)
                                _loadingView.setVisibility(View.GONE);
                        }
                    }
                }
            });
        } else {
            _article = getContactArticle(contacts);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.contact_menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        NiceAirportApplication app = (NiceAirportApplication) getActivity().getApplication();
        app.gaSendScreen(URI);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.contact, container, false);
        view.findViewById(R.id.send_mail_bt).setOnClickListener(this);

        _loadingView = (LinearLayout) view.findViewById(R.id.loading);

        // A null article means the load started in onCreate has not finished yet.
        if (_article == null) {
            _loadingView.setVisibility(View.VISIBLE);
        } else {
            fillView(view);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.send_mail_bt) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"+MAIL)); // only email apps should handle this
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{MAIL});
            // Without this check, startActivity would throw ActivityNotFoundException on a device
            // with no mail app. With it, the tap just does nothing.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }

    /**
     * Matches on the fixed node ID 680148. A null list (articles not loaded) gives null.
     */
    private Article getContactArticle(List<Article> articles) {
        if (articles == null) return null;
        for(Article a : articles) {
            // The first article whose node id equals Urls.CONTACT_NID is returned, and any later
            // duplicate is ignored.
            if (a.getNodeID() == Urls.CONTACT_NID)
                return a;
        }

        return null;
    }
}
