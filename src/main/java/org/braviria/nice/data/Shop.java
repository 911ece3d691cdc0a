/*
 * Plain data holder for a shop: name, place, opening hours, contacts, pictures and linked deal
 * IDs. It has no parsing or behaviour of its own; other classes fill it through setters.
 * ShopCategory.setShops sorts shops by isRestricted, fills a null location from the category term
 * and sets the category back-reference, and Pub.setShop matches a Shop by getObjectID.
 */
package org.braviria.nice.data;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Shop {

    private static final String TAG = "Shop";

    /**
     * Key names for entries of the contacts map.
     */
    public static final String CONTACT_KEY_PHONE = "phone";
    public static final String CONTACT_KEY_MOBILE = "mobile";
    public static final String CONTACT_KEY_MAIL = "email";
    public static final String CONTACT_KEY_FAX = "fax";
    private String name;
    /**
     * May be filled with the category's term by ShopCategory.setShops while still null.
     */
    private String location;
    private String nearGate;
    private String description;
    private String openingHours;
    /**
     * Null until set, so callers reading coordinates must handle the missing case.
     */
    private LatLng coordinates = null;
    private int nodeID;
    /**
     * Compared with a Pub's stored shop ID when that Pub is linked to this shop.
     */
    private int objectID;
    /**
     * Object IDs of deals, held only as IDs and not resolved to objects here.
     */
    private int[] dealsOIDs;
    /**
     * Decides whether ShopCategory puts this shop in its restricted or its public list.
     */
    private boolean restricted;
    private int floor;
    private Map<String, String> contacts;
    private List<String> picturesURLs;
    /**
     * Back-reference set by ShopCategory.setShops for each shop it receives.
     */
    private ShopCategory category;
    private String clickAndCollectUrl;

    public int getNodeID() {
        return nodeID;
    }

    public void setNodeID(int nodeID) {
        this.nodeID = nodeID;
    }

    public int getObjectID() {
        return objectID;
    }

    public void setObjectID(int objectID) {
        this.objectID = objectID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getNearGate() {
        return nearGate;
    }

    public void setNearGate(String nearGate) {
        this.nearGate = nearGate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOpeningHours() {
        return openingHours;
    }

    public void setOpeningHours(String openingHours) {
        this.openingHours = openingHours;
    }

    public LatLng getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(LatLng coordinates) {
        this.coordinates = coordinates;
    }

    public int getFloor() {
        return floor;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    public Map<String, String> getContacts() {
        return contacts;
    }

    public void setContacts(Map<String, String> contacts) {
        this.contacts = contacts;
    }

    public List<String> getPicturesURLs() {
        return picturesURLs;
    }

    public void setPicturesURLs(List<String> picturesURLs) {
        this.picturesURLs = picturesURLs;
    }

    public int[] getDealsOIDs() {
        return dealsOIDs;
    }

    public void setDealsOIDs(int[] dealsOIDs) {
        this.dealsOIDs = dealsOIDs;
    }

    public ShopCategory getCategory() {
        return category;
    }

    public void setCategory(ShopCategory category) {
        this.category = category;
    }

    public String getClickAndCollectUrl() {
        return clickAndCollectUrl;
    }

    public void setClickAndCollectUrl(String clickAndCollectUrl) {
        this.clickAndCollectUrl = clickAndCollectUrl;
    }

    @Override
    public String toString() {
        // Arrays.toString is used for dealsOIDs because an array's own toString prints only its
        // type and hash, not its values; category is printed through its own toString.
        return "Shop{" +
                "objectID=" + objectID +
                ", nodeID=" + nodeID +
                ", name='" + name + '\'' +
                ", location='" + location + '\'' +
                ", nearGate='" + nearGate + '\'' +
                ", description='" + description + '\'' +
                ", openingHours='" + openingHours + '\'' +
                ", coordinates=" + coordinates +
                ", floor=" + floor +
                ", restricted=" + restricted +
                ", contacts=" + contacts +
                ", picturesURLs=" + picturesURLs +
                ", dealsOIDs=" + Arrays.toString(dealsOIDs) +
                ", category=" + category +
                ", clickAndCollectUrl='" + clickAndCollectUrl + '\'' +
                '}';
    }
}
