/*
 * Central constants for the app's remote endpoints: its content server, OAuth, the parking,
 * booking and flights services, push registration, club sign-up pages, social pages and a
 * directions query. Hosts are built from the two flags below at class initialisation, so changing
 * either flag changes several derived URLs at once. Resource paths and node ids are kept without a
 * host and are combined elsewhere.
 */
package org.braviria.nice;

public class Urls
{
  // ------------------------------------------------------------------------------------------------------------------
  // https is used or not
  // ------------------------------------------------------------------------------------------------------------------
  private static final boolean ENABLE_HTTPS = true;

  // ------------------------------------------------------------------------------------------------------------------
  // Selects the test web services instead of the production ones
  // ------------------------------------------------------------------------------------------------------------------
  private static final boolean SOAP_DEV = false;

  private static final String PREFIX = (ENABLE_HTTPS ? "https://" : "http://");

  // ------------------------------------------------------------------------------------------------------------------
  // EZ Publish
  // ------------------------------------------------------------------------------------------------------------------
  public static final String EZ_SERVER = "mobile.airport.example/";
  public static final String EZ_SERVER_OAUTH = "mobile.airport.example/";
  public static final String EZ_SERVER_URL = (ENABLE_HTTPS ? PREFIX : "http://") + EZ_SERVER;
  public static final String CONTENT_URL = EZ_SERVER_URL + "api/ezp/v1/";

  /**
   * Uses EZ_SERVER_OAUTH rather than EZ_SERVER, so the OAuth host can differ from the content host
   * without touching other URLs.
   */
  public static final String OAUTH_URL = PREFIX + EZ_SERVER_OAUTH + "app_rest/oauth_ssl";

  private static final String PARKING_WS_PROD = PREFIX + "parkws.airport.example/parkingservices.asmx";
  private static final String PARKING_WS_DEV = PREFIX + "parkws.airport.example/parkingservices.asmx";
  /**
   * SOAP_DEV is false, so this resolves to PARKING_WS_PROD.
   */
  public static final String PARKINGS_WS_URL = (SOAP_DEV ? PARKING_WS_DEV : PARKING_WS_PROD);


  private static final String BOOKINGS_URL_PROD = PREFIX+"reservation.airport.example/singleclient/login.aspx?MODE=CONNECT";
  private static final String BOOKINGS_URL_DEV = PREFIX+"app-testreservation.airport.example/booking/bookinglogin.aspx?r=ACCOUNT";


 
  /**
   * Assigned directly from BOOKINGS_URL_PROD, so neither SOAP_DEV nor BOOKINGS_URL_DEV affects it.
   */
  public static final String BOOKINGS_URL = BOOKINGS_URL_PROD;
  
  /**
   * The scheme is written out here instead of using PREFIX, so ENABLE_HTTPS has no effect on
   * either booking search URL.
   */
  private static final String BOOK_URL_PROD = "https://app-reservation.airport.example/booking/cpbookingsearch.aspx";
  private static final String BOOK_URL_DEV = "http://app-testreservation.airport.example/booking/cpbookingsearch.aspx";
  public static final String BOOK_SPACE_URL = SOAP_DEV ? BOOK_URL_DEV  : BOOK_URL_PROD;

  private static final String FLIGHTS_WS_PROD = PREFIX + "mobile.airport.example/webservices/execute/NUSOAP/flights";
  private static final String FLIGHTS_WS_DEV = PREFIX + "mobile-dev5.airport.example/webservices/execute/NUSOAP/flights";
  public static final String FLIGHTS_WS_URL = (SOAP_DEV ? FLIGHTS_WS_DEV : FLIGHTS_WS_PROD);

  // GCM
  public static final String GCM_URL = EZ_SERVER_URL + "mobilePush/";

  // GCM flight
  public static final String GCM_FLIGHT_URL = EZ_SERVER_URL + "api/app/v1/";

  // EZ rest params
  public static final String INFO_RESOURCE = "content/node/680146/list/sort/priority/asc?ResponseGroups=Fields";
  /**
   * Each resource string is a relative path with no host, in the form content/node/<id>/list or
   * tree/sort/<field>/<asc|desc>, with a ResponseGroups query.
   */
  public static final String NEWS_RESOURCE = "content/node/1544/list/sort/published/desc?ResponseGroups=All";
  public static final String PUBS_RESOURCE = "content/node/680154/list/sort/published/desc?ResponseGroups=Fields";
  public static final String CRISIS_RESOURCE = "content/node/1698/list/sort/published/desc?ResponseGroups=Fields";
  public static final String DEALS_RESOURCE = "content/node/680150/tree/sort/priority/asc?ResponseGroups=Fields";
  /**
   * These are plain int node ids rather than paths, so callers must build any request around them
   * themselves.
   */
  public static final int    DEALS_AELIA_T1_NID = 878732;
  public static final int    DEALS_N_SCHEN_T1_NID = 878736;
  public static final int    DEALS_N_SCHEN_T2_NID = 878740;
  public static final int    DEALS_AELIA_T2_NID = 1063072;
  public static final int    DEALS_SCHEN_T1_NID = 878734;
  public static final int    DEALS_SCHEN_T2_NID = 878738;
  public static final String SHOPS_RESOURCE = "content/node/680122/tree/sort/priority/asc?ResponseGroups=Fields";
  public static final int SHOPS_T1_NID = 680124;
  public static final int SHOPS_T2_NID = 680136;
  public static final String TUTO_RESOURCE = "content/node/680114/list/sort/priority/asc?ResponseGroups=Fields";
  public static final String SLIDER_PUBS_RESOURCE = "content/node/680142/list/sort/published/desc?ResponseGroups=Fields";
  public static final String PARKINGS_RESOURCE = "content/node/680158/list/sort/priority/asc?ResponseGroups=Fields";
  public static final String ACCESSES_RESOURCE = "content/node/680160/list/sort/priority/asc?ResponseGroups=Fields";
  public static final String ADDRESSES_RESOURCE = "content/node/1529/list/sort/priority/asc?ResponseGroups=Fields";
  public static final String SERVICES_RESOURCE = "content/node/680164/list/sort/priority/asc?ResponseGroups=Fields";
  public static final String MENU_PUBS_RESOURCE = "content/node/951062/list/sort/published/desc?ResponseGroups=Fields";
  public static final int CONTACT_NID = 680148;

  /**
   * Ends with an empty LG= parameter, so a value must be appended before use. The same holds for
   * CLUB_AIRPORT_URL.
   */
  public static final String CLUB_AIRPORT_SIGNUP_URL = PREFIX + "reservation.airport.example/singleclient/login.aspx?MODE=SUBSCRIBE&LG=";

  public static final String CLUB_AIRPORT_URL = PREFIX + "reservation.airport.example/singleclient/login.aspx?MODE=CONNECT&LG=";
  public static final String CLUB_AIRPORT_DISCOVER_URL = "https://club.airport.example/Je-decouvre";
  public static final String FACEBOOK_URL = "https://www.facebook.com/examplepage/";
  public static final String YOUTUBE_URL = "https://www.youtube.com/user/ExampleChannel?feature=watch";
  public static final String TWITTER_URL = "https://twitter.com/ExamplePage";
  public static final String LINKEDIN_URL = "https://www.linkedin.com/company/example-company";
  public static final String INSTAGRAM_URL = "https://www.instagram.com/examplepage/";
  /**
   * Holds four %s placeholders, filled in order: the two origin values, then the two destination
   * values. For example, String.format(MAP_ITINERARY, a, b, c, d) gives
   * origin=a,b&destination=c,d. Unlike most entries, it uses a fixed http scheme.
   */
  public static final String MAP_ITINERARY = "http://maps.googleapis.com/maps/api/directions/json?origin=%s,%s&destination=%s,%s";
}
