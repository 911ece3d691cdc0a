/*
 * Plain data holder for one shop deal, built by DealDAO from a content node or restored by Gson
 * from its cache. The shop reference is set afterwards by DealDAO's linking step, which makes it
 * the only field that changes after construction.
 */
package org.braviria.nice.data;

/**
 * A shop offer ("bon plan"). Shops list their deals by object ID; DealDAO links each deal back to
 * its shop. DealDAO caches deals with Gson, so the shop link is transient: the Shop graph holds a
 * cycle and is linked again after a load.
 */
public class Deal {

    private int nodeID;
    /**
     * Content object ID, distinct from nodeID; DealDAO keys the deal by it and matches it against
     * the shops' deal lists.
     */
    private int objectID;
    private String title;
    private String body;
    private String picture;

    private transient Shop shop;

    public Deal() {
    }

    public Deal(int nodeID, int objectID, String title, String body, String picture) {
        this.nodeID = nodeID;
        this.objectID = objectID;
        this.title = title;
        this.body = body;
        this.picture = picture;
    }

    public int getNodeID() {
        return nodeID;
    }

    public int getObjectID() {
        return objectID;
    }

    public String getTitle() {
        return title;
    }

    /**
     * HTML description, for the deal's detail screen.
     */
    public String getBody() {
        return body;
    }

    /**
     * Picture URL, or null when the deal has none.
     */
    public String getPicture() {
        return picture;
    }

    /**
     * Null while no shop lists this deal, or before the shops are loaded.
     */
    public Shop getShop() {
        return shop;
    }

    /**
     * Called by DealDAO each time it links deals; a null argument unlinks the deal.
     */
    public void setShop(Shop shop) {
        this.shop = shop;
    }

    @Override
    public String toString() {
        // Prints only the shop's name rather than the Shop itself, and null while no shop is
        // linked.
        return "Deal{" +
                "nodeID=" + nodeID +
                ", objectID=" + objectID +
                ", title='" + title + '\'' +
                ", picture='" + picture + '\'' +
                ", shop=" + (shop != null ? shop.getName() : null) +
                '}';
    }
}
