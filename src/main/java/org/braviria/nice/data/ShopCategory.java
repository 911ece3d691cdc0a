/*
 * Groups shops under one category and keeps them split into public and restricted lists. setShops
 * is the single place that fills the split, tags each shop with this category and gives shops
 * without a location the category term, so setTerm must be called before setShops for that default
 * to apply.
 */
package org.braviria.nice.data;

import java.util.ArrayList;
import java.util.List;

public class ShopCategory {

    private static final String TAG = "ShopCategory";
    private String _term;
    private String name;
    private int nodeID;
    private List<Shop> allShops;
    private List<Shop> publicShops;
    private List<Shop> restrictedShops;
    private String iconURL;

    /**
     * The shops are sorted here before any term can be set, so no location default is applied to
     * them in this constructor.
     */
    public ShopCategory(int nodeID, String name, List<Shop> shops) {
        this.nodeID = nodeID;
        this.name = name;
        this.allShops = new ArrayList<>();
        this.publicShops = new ArrayList<>();
        this.restrictedShops = new ArrayList<>();
        this.setShops(shops);
    }

    public ShopCategory() {
        this.nodeID = -1;
        this.name = new String();
        this.allShops = new ArrayList<>();
        this.publicShops = new ArrayList<>();
        this.restrictedShops = new ArrayList<>();
    }

    public int getNodeID() {
        return nodeID;
    }

    public void setNodeID(int nodeID) {
        this.nodeID = nodeID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Shop> getPublicShops() {
        return publicShops;
    }

    public List<Shop> getRestrictedShops() {
        return restrictedShops;
    }

    /**
     * Stores the given list itself as allShops rather than a copy. Null entries are skipped for
     * the split but stay in allShops, so getShops().size() can exceed getShopsCount().
     */
    public void setShops(List<Shop> shopsList) {

        this.publicShops.clear();
        this.restrictedShops.clear();
        if (shopsList == null) {
            // On null, the list stored last is emptied, and that is the same object a caller
            // passed earlier.
            this.allShops.clear();
            return;
        }

        this.allShops = shopsList;
        for (Shop s : this.allShops) {
            if (s == null) {
                continue;
            }
            if (s.isRestricted()) {
                this.restrictedShops.add(s);
            } else {
                this.publicShops.add(s);
            }
            if (s.getLocation() == null) {
                s.setLocation(_term);
            }
            s.setCategory(this);
        }
    }

    public List<Shop> getShops() {
        return allShops;
    }

    public int getShopsCount() {
        return this.publicShops.size() + this.restrictedShops.size();
    }

    public String getIconURL() {
        return iconURL;
    }

    public void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }

    public String getTerm() {
        return _term;
    }

    public void setTerm(String term) {
        this._term = term;
    }
}
