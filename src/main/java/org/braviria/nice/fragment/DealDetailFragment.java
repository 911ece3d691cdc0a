/*
 * Shows one deal, looked up by the ID in its arguments, and can fill the screen before or after
 * the deals have loaded. onCreate reads the ID and looks the deal up in the shared DealDAO. When
 * the DAO holds no deals yet, onCreate asks it to load them and passes itself as listener.
 * fillView builds the screen but does nothing until both _deal and _view are set, so it can run
 * from onCreateView or later from onWSCallCompleted, and whichever runs second fills the screen.
 * The title and the analytics screen path both come from _deal and fall back to defaults while it
 * is missing.
 */
package org.braviria.nice.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.Deal;
import org.braviria.nice.data.Shop;
import org.braviria.nice.data.dao.DealDAO;
import org.braviria.nice.listener.WSCallTaskListener;

/**
 * Detail of one deal, found by its object ID in the DealDAO: picture, title, its shop's name and
 * place, then its HTML text in a WebView (layout simple_article). When the deals are not loaded
 * yet, it loads them and fills the view once they are there.
 */
public class DealDetailFragment extends Fragment implements WSCallTaskListener {

    private static final String TAG = "DealDetailFragment";
    /**
     * Put between the list screen's path and the deal title to build the analytics screen path in
     * getURI.
     */
    private static final String URI_DETAIL = "/Details_bon_plan_";

    /**
     * Stays 0 when no arguments were set; findDeal then looks up object ID 0.
     */
    private int _dealObjectID;
    private Deal _deal;
    private DealDAO _dealDAO;
    private View _view;

    /**
     * The ID is kept in the arguments Bundle, so the framework hands it back when it re-creates
     * the fragment.
     */
    public static DealDetailFragment newInstance(int dealObjectID) {
        DealDetailFragment fragment = new DealDetailFragment();

        Bundle args = new Bundle();
        args.putInt("dealObjectID", dealObjectID);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The framework re-creates fragments through this public no-argument constructor, and the ID
     * then comes back from the arguments.
     */
    public DealDetailFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        Bundle args = getArguments();
        if (args != null)
            _dealObjectID = args.getInt("dealObjectID");

        _dealDAO = DataManagerSingleton.getInstance().getDealDAO();
        // Null both when nothing is loaded and when the ID is not among the loaded deals; only the
        // first case starts a load below.
        _deal = findDeal();

        // Nothing loaded yet: onWSCallCompleted fills the view once the deals are there.
        if (_deal == null && _dealDAO.getDeals() == null)
            _dealDAO.initDeals(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        _view = inflater.inflate(R.layout.simple_article, container, false);
        fillView();
        return _view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that a load finishing later makes fillView skip the discarded view; the next
        // onCreateView fills the new one.
        _view = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // While the deal is still loading this sets the generic deals title, and onWSCallCompleted
        // replaces it later.
        getActivity().setTitle(getTitle());
    }

    @Override
    public void onResume() {
        super.onResume();
        ((NiceAirportApplication) getActivity().getApplication()).gaSendScreen(getURI());
    }

    @Override
    public void onWSCallCompleted(Object result, String taskId) {
        // Only a successful initDeals result counts; another task id, false or a non-Boolean
        // result leaves the screen empty.
        if (taskId.equals("initDeals") && result instanceof Boolean && (Boolean) result) {
            _deal = findDeal();
            fillView();
            // The load can finish after the fragment is detached, when getActivity() would return
            // null.
            if (isAdded())
                getActivity().setTitle(getTitle());
        }
    }

    /**
     * The deal with this fragment's object ID, or null when the deals are not loaded or none has it.
     */
    private Deal findDeal() {
        // The lookup takes an array of IDs; with one ID, only the first match is used.
        List<Deal> deals = _dealDAO.getDealsWithOID(new int[] {_dealObjectID});
        return deals != null && !deals.isEmpty() ? deals.get(0) : null;
    }

    /**
     * The deal's shop name, like the shop detail screen; "Bons plans" while the shop is unknown.
     */
    private String getTitle() {
        // Any null along the deal, shop, name chain falls back to the string resource.
        if (_deal != null && _deal.getShop() != null && _deal.getShop().getName() != null)
            return _deal.getShop().getName();
        return getResources().getString(R.string.deals);
    }

    private void fillView() {
        if (_deal == null || _view == null)
            return;

        ImageView dealImage = (ImageView) _view.findViewById(R.id.article_image);
        TextView dealTitle = (TextView) _view.findViewById(R.id.article_title);
        WebView dealText = (WebView) _view.findViewById(R.id.article_text);

        // GONE rather than INVISIBLE, so the title moves up into the space when there is no
        // picture.
        if (_deal.getPicture() != null) {
            dealImage.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(_deal.getPicture(), dealImage);
        } else {
            dealImage.setVisibility(View.GONE);
        }

        dealTitle.setText(_deal.getTitle());

        // The shop's name and place head the text; links open in the browser.
        StringBuilder html = new StringBuilder(getResources().getString(R.string.link_css));
        Shop shop = _deal.getShop();
        if (shop != null) {
            // Shop fields are HTML-escaped, so text like "A & B" shows as written instead of being
            // read as markup.
            html.append("<p class='dealShop'><b>").append(encode(shop.getName())).append("</b>");
            if (!TextUtils.isEmpty(shop.getLocation())) {
                html.append("<br/>").append(encode(shop.getLocation()));
                // The gate is only added after a location, giving "location - gate"; a gate
                // without a location is dropped.
                if (!TextUtils.isEmpty(shop.getNearGate()))
                    html.append(" - ").append(encode(shop.getNearGate()));
            }
            html.append("</p>");
        }
        if (_deal.getBody() != null)
            html.append(_deal.getBody());

        dealText.getSettings().setJavaScriptEnabled(false);
        dealText.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                // Every clicked link goes to whatever app handles the URL; returning true keeps
                // the WebView from loading it itself.
                startActivity(i);
                return true;
            }
        });
        // The assets base URL makes relative references in the HTML or CSS resolve to files in the
        // app's assets.
        dealText.loadDataWithBaseURL("file:///android_asset/", html.toString(), "text/html", "UTF-8", null);
    }

    private static String encode(String text) {
        // A null field becomes empty, so a shop with no name still gives its empty bold tags.
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    /**
     * E.g. "Bons_plans/Details_bon_plan_Offre" for a deal titled "Offre".
     */
    public String getURI() {
        // With no deal or no title the path ends right after URI_DETAIL.
        String title = _deal != null && _deal.getTitle() != null ? _deal.getTitle() : "";
        return DealListFragment.URI + URI_DETAIL + title;
    }
}
