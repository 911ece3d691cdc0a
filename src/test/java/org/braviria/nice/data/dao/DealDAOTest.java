/*
 * Loads DealDAO's deals and ShopDAO's shops from StandInServer and checks how they are joined:
 * getDeals gives two maps from zone name to deals by oid, and setShopsForDeals, given ShopDAO's
 * map from deal oid to shop, sets each deal's shop. Linking works in either order: deals loaded
 * first get their shop once the map is passed in, and deals loaded after the map is set, also from
 * the cache on a new DAO, come linked at once. Setup and waiting reuse ArticleDAOTest's connect,
 * complete and recorder.
 */
package org.braviria.nice.data.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.braviria.nice.data.Deal;
import org.braviria.nice.data.Shop;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import standin.StandInServer;

/**
 * DealDAO against the stand-in server: deals tree stubs/data/ezp/680150.json, shops tree
 * 680122.json (shops list their deals in bons_plans.extra).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
// The stand-in server in this JVM speaks TLS through the JDK's provider, which Conscrypt breaks.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DealDAOTest {

    private Application _app;
    private DealDAO _dealDAO;

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Before
    public void setUp() throws Exception {
        _app = RuntimeEnvironment.getApplication();
        ArticleDAOTest.connect(_app);
        _dealDAO = new DealDAO(_app);
    }

    private void initDeals() throws Exception {
        Object[] reported = new Object[1];
        assertEquals(Boolean.TRUE, ArticleDAOTest.complete(
                _dealDAO.initDeals(ArticleDAOTest.recorder("initDeals", reported)), reported));
    }

    private Map<Integer, Shop> initShops() throws Exception {
        ShopDAO shopDAO = new ShopDAO(_app);
        Object[] reported = new Object[1];
        assertEquals(Boolean.TRUE, ArticleDAOTest.complete(
                shopDAO.initShops(ArticleDAOTest.recorder("initShops", reported)), reported));
        // Keyed by deal oid, so a shop with several deals appears under each of them.
        return shopDAO.getShopsByDealOid();
    }

    @Test
    public void dealsByZoneAreLinkedToShopsLoadedAfterThem() throws Exception {
        assertNull(_dealDAO.getDeals());
        // As after a failed initShops.
        _dealDAO.setShopsForDeals(null);

        initDeals();
        Map<String, Map<Integer, Deal>>[] deals = _dealDAO.getDeals();
        assertEquals(Arrays.asList(900001), Arrays.asList(deals[0].get("Aelia").keySet().toArray()));
        // Each zone map keeps deal oids in insertion order, so this two-deal zone lists 900002
        // before 900007.
        assertEquals(Arrays.asList(900002, 900007), Arrays.asList(deals[0].get("Schengen").keySet().toArray()));
        assertEquals(Arrays.asList(900003), Arrays.asList(deals[0].get("NSchengen").keySet().toArray()));
        assertEquals(Arrays.asList(900004), Arrays.asList(deals[1].get("Aelia").keySet().toArray()));
        assertEquals(Arrays.asList(900005), Arrays.asList(deals[1].get("Schengen").keySet().toArray()));
        assertEquals(Arrays.asList(900006), Arrays.asList(deals[1].get("NSchengen").keySet().toArray()));

        Deal perfumes = deals[0].get("Aelia").get(900001);
        assertEquals("-20 % sur les parfums", perfumes.getTitle());
        assertEquals("https://mobile.airport.example/var/airport/storage/images/bons-plans/parfums.png", perfumes.getPicture());
        // A deal without an image has a null picture.
        assertNull(deals[0].get("NSchengen").get(900003).getPicture());
        // No shop yet, since the map was null when the deals were read.
        assertNull(perfumes.getShop());

        // Shops loaded later link the deals already loaded.
        Map<Integer, Shop> shopsByDealOid = initShops();
        // Passing the map afterwards updates the deal objects already held, so perfumes, read
        // earlier, now has its shop.
        _dealDAO.setShopsForDeals(shopsByDealOid);
        assertEquals("Aelia Duty Free T1", perfumes.getShop().getName());
        // The deal points to the very Shop in ShopDAO's map.
        assertSame(shopsByDealOid.get(900001), perfumes.getShop());
    }

    @Test
    public void dealsOfOneShopComeWithTheirShop() throws Exception {
        Map<Integer, Shop> shopsByDealOid = initShops();
        _dealDAO.setShopsForDeals(shopsByDealOid);
        initDeals();

        // Next launch: the deals come from the cache, linked to the shops again.
        _dealDAO = new DealDAO(_app);
        _dealDAO.setShopsForDeals(shopsByDealOid);
        initDeals();

        Shop shop = shopsByDealOid.get(900002);
        assertEquals("Paul", shop.getName());
        // getDealsWithOID returns the deals for the shop's oids in that order: two for Paul.
        List<Deal> deals = _dealDAO.getDealsWithOID(shop.getDealsOIDs());
        assertEquals(2, deals.size());
        assertEquals("Café offert", deals.get(0).getTitle());
        assertEquals("Jus pressé à 3 €", deals.get(1).getTitle());
        // Both deals point to the same Shop object that was looked up.
        assertSame(shop, deals.get(0).getShop());
        assertSame(shop, deals.get(1).getShop());
    }
}
