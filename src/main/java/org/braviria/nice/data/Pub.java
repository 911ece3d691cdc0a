/*
 * Holds an advertisement entry of type TYPE_PUB or TYPE_SLIDER_PUB and can link it to a Shop. A
 * Pub built with an object ID remembers that ID, and setShop later attaches a Shop only if its
 * object ID matches.
 */
package org.braviria.nice.data;

public class Pub {

    public static final String TYPE_PUB = "mobile_pub";
    public static final String TYPE_SLIDER_PUB = "mobile_pub_slider";
    private String type;
    private String name;
    private String externalURL;
    private String pictureURL;
    private int nodeID;

    // Link to Shop
    private int shopOID = -1;

    /**
     * Stays null until setShop accepts a matching shop.
     */
    private Shop shop;

    public Pub() {
    }

    public Pub(int objectID) {
        this.shopOID = objectID;
    }

    public int getNodeID() {
        return nodeID;
    }

    public void setNodeID(int nodeID) {
        this.nodeID = nodeID;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPictureURL() {
        return pictureURL;
    }

    public void setPictureURL(String pictureURL) {
        this.pictureURL = pictureURL;
    }

    public String getExternalURL() {
        return externalURL;
    }

    public void setExternalURL(String externalURL) {
        this.externalURL = externalURL;
    }

    public int getShopOID() {
        return shopOID;
    }

    public Shop getShop() {
        return shop;
    }

    /**
     * Returns false and leaves the link unchanged when the shop's object ID differs; with the
     * no-argument constructor shopOID is -1, so only a shop whose object ID is -1 matches. The
     * shop must not be null.
     */
    public boolean setShop(Shop shop) {
        if (shop.getObjectID() != this.shopOID) {
            return false;
        }
        this.shop = shop;
        return true;
    }

}
