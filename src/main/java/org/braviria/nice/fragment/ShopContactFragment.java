/*
 * Shows the current shop's contact rows (phone, mobile, fax and email) taken from the ShopDAO's
 * current shop. Rows whose key is missing are hidden, and the visible rows alternate between white
 * and light grey backgrounds. The phone, mobile and email buttons open the dialer or an email
 * composer. The contacts map is read once in onCreate, so the DAO's current shop must be set
 * before this fragment is created.
 */
package org.braviria.nice.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.braviria.nice.R;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.dao.ShopDAO;

public class ShopContactFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "ShopContactFragment";

    private ShopDAO _shopDAO;
    /**
     * The keys read are "phone", "mobile", "fax" and "email"; the same map serves onCreateView to
     * build the rows and onClick to build the intents.
     */
    private Map<String, String> _contacts;
    private DataManagerSingleton _dataManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _dataManager = DataManagerSingleton.getInstance();
        _shopDAO = _dataManager.getShopDAO();
        // getCurShop() must not return null when this fragment is created.
        _contacts = _shopDAO.getCurShop().getContacts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.shop_contacts, container, false);

        LinearLayout phone = (LinearLayout) v.findViewById(R.id.phone_layout);
        TextView phoneNumber = (TextView) v.findViewById(R.id.phone_number);
        Button phoneButton = (Button) v.findViewById(R.id.phone_button);

        LinearLayout mobile = (LinearLayout) v.findViewById(R.id.mobile_layout);
        TextView mobileNumber = (TextView) v.findViewById(R.id.mobile_number);
        Button mobileButton = (Button) v.findViewById(R.id.mobile_button);

        LinearLayout fax = (LinearLayout) v.findViewById(R.id.fax_layout);
        TextView faxNumber = (TextView) v.findViewById(R.id.fax_number);

        LinearLayout mail = (LinearLayout) v.findViewById(R.id.mail_layout);
        TextView mailAddress = (TextView) v.findViewById(R.id.mail_address);
        Button mailButton = (Button) v.findViewById(R.id.mail_button);

        // Only visible rows are collected, so the color alternation follows what the user sees.
        List<LinearLayout> layouts = new ArrayList<LinearLayout>();

        //Phone strings
        if (!_contacts.containsKey("phone"))
            phone.setVisibility(View.GONE);
        else {
            layouts.add(phone);
            phoneNumber.setText(_contacts.get("phone"));
            // A button gets this listener only when its contact key exists, so the lookups in
            // onClick find an entry.
            phoneButton.setOnClickListener(this);
        }
        //Mobile strings
        if (!_contacts.containsKey("mobile"))
            mobile.setVisibility(View.GONE);
        else {
            layouts.add(mobile);
            mobileNumber.setText(_contacts.get("mobile"));
            mobileButton.setOnClickListener(this);
        }
        //Fax string
        if (!_contacts.containsKey("fax"))
            fax.setVisibility(View.GONE);
        else {
            // The fax row has no button and is shown only.
            layouts.add(fax);
            faxNumber.setText(_contacts.get("fax"));
        }
        //Mail strings
        if (!_contacts.containsKey("email"))
            mail.setVisibility(View.GONE);
        else {
            layouts.add(mail);
            mailAddress.setText(_contacts.get("email"));
            mailButton.setOnClickListener(this);
        }

        //set 2 colors to alternate
        for (int i = 0; i < layouts.size(); i++) {
            // For example, with only phone and email present the list is [phone, mail]: phone at
            // index 0 is white and mail at index 1 is light grey; with all four rows present,
            // phone and fax are white and mobile and mail are grey.
            if (i % 2 != 0) {
                layouts.get(i).setBackgroundColor(getResources().getColor(R.color.anca_light_grey));
            } else
                layouts.get(i).setBackgroundColor(getResources().getColor(R.color.white));
        }


        return v;
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;

        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        if (v.getId() == R.id.phone_button)
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + _contacts.get("phone")));
        else if (v.getId() == R.id.mobile_button)
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + _contacts.get("mobile")));
        else if (v.getId() == R.id.mail_button) {
            // fromParts puts the address in the scheme-specific part of a mailto URI, and
            // ACTION_SENDTO sends it to an email app.
            intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", _contacts.get("email"), null));
        }

        startActivity(intent);

    }
}
