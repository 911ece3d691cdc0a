/*
 * Holds one flight built from a ksoap2 SoapObject in one of three response layouts, chosen by the
 * constructor's param string: "getFlight", "getFlights" or "getFlightsPlan". Each parser reads the
 * layout's own property names and casing, and for the first two layouts parseStateFields adds the
 * flags and times that describe progress. The logo name and weather are then derived the same way
 * for every layout. As an Observable, most setters and updateFlightDetails mark the object changed
 * without notifying, so observers learn of it only when notifyObservers is called. Two flights are
 * equal when IDVol, DatevolIso and Sens match, and they sort by scheduled date and time.
 */
package org.braviria.nice.data;

import androidx.annotation.NonNull;

import java.util.Date;
import java.util.Locale;
import java.util.Observable;

import org.braviria.nice.util.DateUtils;
import org.ksoap2.serialization.SoapObject;

/**
 * Identity for equals and hashCode rests on the three key fields, while ordering rests on date,
 * HP, direction and IDVol.
 */
public class Flight extends Observable
        implements Comparable<Flight> {
    // Declaration Constants To WS Call
    private static final String FIELD_Sens = "Sens";
    private static final String FIELD_IDVol = "IDVol";
    private static final String FIELD_HP = "HP";

    private static final String FIELD_Terminal = "Terminal";
    private static final String FIELD_Status = "Status";
    private static final String FIELD_Datevol = "DATEVOL";

    private static final String FIELD_Escale = "Escale";
    private static final String FIELD_AirportTo = "AirportTo";
    private static final String FIELD_AirportFrom = "AirportFrom";

    private static final String FIELD_DatevolIso = "DATEVOLISO";
    private static final String FIELD_ESC_CODE = "ESC";
    private static final String FIELD_HESC = "HESC";
    private static final String FIELD_Airline = "Airline";
    private static final String FIELD_Cie = "Cie";
    private static final String FIELD_Cie_OACI = "CIE_OACI_CODE";
    private static final String FIELD_Cie2L = "Cie2L";
    private static final String FIELD_AirLinePhone = "AirlinePhoneNumber_ez";
    private static final String FIELD_AirLineWebSite = "AirLineWebSite";
    private static final String FIELD_EVE = "EVE";
    private static final String FIELD_EVECode = "EVECode";
    private static final String FIELD_City = "CITY";
    private static final String FIELD_DOUANES = "FORM_DOUANES";
    private static final String FIELD_ETA = "ETA";
    private static final String FIELD_ETD = "ETD";
    private static final String FIELD_SALLE = "SALLE";
    private static final String FIELD_Sortie = "SORTIE";
    private static final String FIELD_LASTCALL = "LASTCALL";
    private static final String FIELD_Zone = "ZONE";
    private static final String FIELD_PORTE = "PORTE_VISTA";
    private static final String FIELD_TypeApp = "TYPEAPP";
    private static final String FIELD_SerieApp = "SERIEAPP";
    private static final String FIELD_InWebSite = "InWebSite";
    private static final String FIELD_OutWebSite = "OutWebSite";
    private static final String FIELD_WEATHER_TEMP = "tempj";
    private static final String FIELD_WEATHER_CODE = "codemeteoj";
    private static final String FIELD_logo = "logo";
    private static final String FIELD_GOTOGATE = "GOTOGATE_ACTIF";
    private static final String FIELD_Tapis = "Tapis";
    private static final String FIELD_EVECODE_RE = "EVECODE_RE";
    private static final String FIELD_EVECODE_TE = "EVECODE_TE";
    private static final String FIELD_GOTOGATE_TIME = "GOTOGATE_TIME";
    private static final String FIELD_HETA_ETD = "HETA_ETD";
    private static final String FIELD_HINFOA ="HINFOA";
    private static final String FIELD_HBLOC="HBLOC";
    private static final String FIELD_HQRE="HQRE";
    private static final String FIELD_HDELIVBAG="HEURE_DELIVBAG";
    private static final String FIELD_HETD="HETD";
    private static final String FIELD_HETA="HETA";

    private static final String TAG = Flight.class.getSimpleName();
    /**
     * Starts as "" so compareTo can call isEmpty on a flight made with the key-only constructor,
     * which never sets it.
     */
    private String mHP= "";
    private String mTapis;
    private String mIDVol;
    private String mGate;
    private String mEstimatedTime;
    private String mDatevolIso;
    private String mTerminal;
    private String mAirline;
    private String mCie;
    private String mCie2L;
    /**
     * Starts as "" so a flight whose parser never sets it still returns a non-null status.
     */
    private String mStatus= "";
    private String mCodeEsc;
    private String mLogo;
    private String mSerieApp;
    private String mTypeApp;

    private String mEscale;
    private String mAirportTo;
    private String mAirportFrom;
    private String mDatevol;
    private String mHeureEsc;
    /**
     * Starts as "" for the same reason; the parsers overwrite it with a trimmed value, or "" when
     * the property is absent.
     */
    private String mCodeEVE = "";
    private String mAirlinePhone;
    private String mAirlineWebsite;
    private String mCity;
    private String mInWebsite;
    private String mOutWebsite;
    private Weather mWeatherForecast;
    private String mBoardingRoom;
    private String mBlocTime;
    private String mZone;

    private String mInfoATime;
    private String mLugDelivTime;
    private String mQreTime;
    private String mGoToGateTime;

    /**
     * These five flags are set only by parseStateFields, so they stay false for flights built from
     * the plan layout.
     */
    private boolean mDelayed;
    private boolean mBoardingOver;
    private boolean mCustoms;
    private boolean mGoToGate;
    private boolean mLastCall;

    /**
     * Zero until a caller records when details were last fetched.
     */
    private long mDetailsFetchStamp=0;


    private Way mSens;

    /**
     * Builds a key-only flight with just the three fields that equals and hashCode use, for
     * example to look up a matching flight; every other field keeps its default.
     */
    public Flight(String idVol, String dateVolIso, Way sens) {
        mIDVol = idVol;
        mDatevolIso = dateVolIso;
        mSens = sens;
    }

    /**
     * The param string selects the parser; an unknown value runs none, so the logo stays null and
     * only the weather is attempted. The plan layout skips parseStateFields, so its flags are
     * false and its state times null.
     */
    public Flight(@NonNull SoapObject soapObject, String param) {

        switch (param) {
            case "getFlight":
                parseGetFlight(soapObject);
                parseStateFields(soapObject);
                break;
            case "getFlights":
                parseGetFlights(soapObject);
                parseStateFields(soapObject);
                break;
            case "getFlightsPlan":
                parseGetFlightsPlan(soapObject);
                break;
        }


        // Derives the logo file name from the two-letter company code, for example "AF" gives
        // "AF.png"; with no code the logo stays null.
        if (mCie2L != null) {
            mLogo = mCie2L + ".png";
        }
        // Runs for every layout; a missing or non-numeric temperature leaves the forecast null.
        parseWeather(soapObject);

    }


    /**
     * Re-reads a detail response in the getFlight layout over the existing fields and marks the
     * object changed; a null response changes nothing. The logo and weather are not recomputed
     * here.
     */
    public void updateFlightDetails(SoapObject soapObject){

        if(soapObject==null) return;

       parseGetFlight(soapObject);
        parseStateFields(soapObject);

        setChanged();
    }
    /**
     * Reads fields whose mere presence or "oui" value sets a flag. An absent property gives null
     * for the times and false for the flags.
     */
    private void parseStateFields(SoapObject soapObject) {



        mLugDelivTime = checkAndGetPropertyStringIfNotEmpty(soapObject,FIELD_HDELIVBAG);

        // Customs is true only for "oui" in any case; an absent property yields "", which compares
        // unequal and gives false.
        mCustoms = checkAndGetPropertyString(soapObject,FIELD_DOUANES).compareToIgnoreCase("oui")==0;

        mInfoATime=checkAndGetPropertyStringIfNotEmpty(soapObject,FIELD_HINFOA);
        mQreTime=checkAndGetPropertyStringIfNotEmpty(soapObject,FIELD_HQRE);
        mBlocTime=checkAndGetPropertyStringIfNotEmpty(soapObject,FIELD_HBLOC);
        // Last call is true whenever the property is present as a plain value, whatever that value
        // is.
        mLastCall = checkAndGetPropertyStringIfNotEmpty(soapObject, FIELD_LASTCALL)!=null;
        mGoToGate = checkAndGetPropertyString(soapObject, FIELD_GOTOGATE).compareToIgnoreCase("oui") == 0;
        mGoToGateTime = checkAndGetPropertyStringIfNotEmpty(soapObject, FIELD_GOTOGATE_TIME);

        // Delay and end of boarding work the same way: any plain value under the event code
        // property sets the flag.
        mDelayed = checkAndGetPropertyStringIfNotEmpty(soapObject, FIELD_EVECODE_RE)!=null;
        mBoardingOver = checkAndGetPropertyStringIfNotEmpty(soapObject, FIELD_EVECODE_TE)!=null;

    }

    // **********************************************************************************************
    // LoadData Methods
    // **********************************************************************************************
    private void parseGetFlights(SoapObject soapObjectFlights) {

        // Read with getProperty directly rather than through the helpers, so this layout expects
        // HP and the other directly read keys to be present.
        mHP = soapObjectFlights.getProperty(FIELD_HP).toString();

        // This layout has no direction field, so the presence of ETD marks a departure and its
        // absence an arrival.
        if (soapObjectFlights.hasProperty(FIELD_ETD)) {
            mSens = Way.DEPARTURE;
            mEstimatedTime = checkAndGetPropertyStringIfNotEmpty(soapObjectFlights, FIELD_ETD);

            // Airport names are trimmed because the values can carry surrounding spaces.
            mAirportTo = soapObjectFlights.getProperty(FIELD_AirportTo).toString().trim();

            mBoardingRoom = checkAndGetPropertyStringIfNotEmpty(soapObjectFlights, FIELD_SALLE);

            mGate = checkAndGetPropertyStringIfNotEmpty(soapObjectFlights, FIELD_PORTE);
            mZone = checkAndGetPropertyStringIfNotEmpty(soapObjectFlights, FIELD_Zone);

        } else {
            mSens = Way.ARRIVAL;
            mEstimatedTime = checkAndGetPropertyStringIfNotEmpty(soapObjectFlights, FIELD_ETA);
            mAirportFrom = soapObjectFlights.getProperty(FIELD_AirportFrom).toString().trim();

            mGate = checkAndGetPropertyStringIfNotEmpty(soapObjectFlights, FIELD_Sortie);
            mTapis = checkAndGetPropertyStringIfNotEmpty(soapObjectFlights, FIELD_Tapis);
        }
        // The key is already upper case, so toUpperCase leaves "DATEVOLISO" unchanged.
        mDatevolIso = soapObjectFlights.getPropertyAsString(FIELD_DatevolIso.toUpperCase(Locale.getDefault()));
        // In this layout the status comes from Status and the event code from EVE, while the
        // detail layout reads both from different keys.
        mStatus = checkAndGetPropertyString(soapObjectFlights, FIELD_Status);
        mCodeEVE = checkAndGetPropertyString(soapObjectFlights, FIELD_EVE).trim();
        mAirline = soapObjectFlights.getProperty(FIELD_Airline).toString();
        // Goes through setTerminal so the "T" prefix is stripped, which also marks the object
        // changed during construction.
        setTerminal(soapObjectFlights.getProperty(FIELD_Terminal).toString());
        mCie = soapObjectFlights.getProperty(FIELD_Cie).toString();

        mCie2L = soapObjectFlights.getProperty(FIELD_Cie2L).toString();
        mEscale = soapObjectFlights.getProperty(FIELD_Escale).toString();
        mIDVol = soapObjectFlights.getProperty(FIELD_IDVol).toString();
        // HESC and ESC default to "" when absent, unlike the detail layout, which keeps the
        // previous ESC.
        mHeureEsc = checkAndGetPropertyString(soapObjectFlights, FIELD_HESC);
        mCodeEsc = checkAndGetPropertyString(soapObjectFlights,FIELD_ESC_CODE);
    }

    /**
     * Parses the detail layout, whose keys are mostly upper case, so several names are upper-cased
     * before lookup.
     */
    private void parseGetFlight(SoapObject soapObjectFlight) {

        // Common fields
        mHP = soapObjectFlight.getPropertyAsString(FIELD_HP);// "HP"
        String soapType = soapObjectFlight.getPropertyAsString(FIELD_Sens.toUpperCase(Locale.getDefault()));//"SENS"
        // Only "A" in any case means arrival; any other value, including "", is treated as a
        // departure.
        mSens = soapType
                .compareToIgnoreCase("A")
                == 0 ? Way.ARRIVAL : Way.DEPARTURE;
        mAirportTo = soapObjectFlight.getPropertyAsString(FIELD_AirportTo.toUpperCase(Locale.getDefault())).trim();
        mAirportFrom = soapObjectFlight.getPropertyAsString(FIELD_AirportFrom.toUpperCase(Locale.getDefault())).trim();
        // The detail layout gives one estimated time, HETA_ETD, for both directions.
        mEstimatedTime = checkAndGetPropertyStringIfNotEmpty(soapObjectFlight, FIELD_HETA_ETD);
        mDatevolIso = soapObjectFlight.getPropertyAsString(FIELD_DatevolIso);
        // Here the status text comes from EVE and the event code from EVECode, both defaulting to
        // "" when absent.
        mStatus = checkAndGetPropertyString(soapObjectFlight, FIELD_EVE);
        mCodeEVE = checkAndGetPropertyString(soapObjectFlight, FIELD_EVECode).trim();
        mAirline = soapObjectFlight.getPropertyAsString(FIELD_Airline.toUpperCase(Locale.getDefault()));

        setTerminal(soapObjectFlight.getProperty(FIELD_Terminal.toUpperCase(Locale.getDefault())).toString());

        // The company code comes from the OACI field and the two-letter code from "CIE", so the
        // logo built later uses the "CIE" value.
        mCie = soapObjectFlight.getPropertyAsString(FIELD_Cie_OACI);
        mCie2L = soapObjectFlight.getPropertyAsString(FIELD_Cie.toUpperCase(Locale.getDefault()));

        // Flight Specific
        if (mSens == Way.ARRIVAL) {
            mGate = checkAndGetPropertyStringIfNotEmpty(soapObjectFlight, FIELD_Sortie);
            mTapis = checkAndGetPropertyStringIfNotEmpty(soapObjectFlight, FIELD_Tapis.toUpperCase(Locale.getDefault()));
        } else {
            mBoardingRoom = checkAndGetPropertyStringIfNotEmpty(soapObjectFlight, FIELD_SALLE);
            mGate = checkAndGetPropertyStringIfNotEmpty(soapObjectFlight, FIELD_PORTE);
            mZone = checkAndGetPropertyStringIfNotEmpty(soapObjectFlight, FIELD_Zone);
        }

        mCity = checkAndGetPropertyString(soapObjectFlight, FIELD_City);

        mHeureEsc = checkAndGetPropertyString(soapObjectFlight, FIELD_HESC);

        // ESC is overwritten only when present, so on an update a missing ESC keeps the earlier
        // code.
        if (soapObjectFlight.hasProperty(FIELD_ESC_CODE))
            mCodeEsc = soapObjectFlight.getPropertyAsString(FIELD_ESC_CODE);

        mDatevol = soapObjectFlight.getPropertyAsString(FIELD_Datevol);
        // Spaces are removed so the number is one unbroken string, for example "01 23 45" becomes
        // "012345"; an absent property gives "".
        mAirlinePhone = checkAndGetPropertyString(soapObjectFlight, FIELD_AirLinePhone)
                .replaceAll(" ", "");

        mAirlineWebsite = checkAndGetPropertyString(soapObjectFlight, FIELD_AirLineWebSite);
        mSerieApp = soapObjectFlight.getPropertyAsString(FIELD_SerieApp);
        // Trimmed only when present, since the helper returns null for an absent value.
        mTypeApp = checkAndGetPropertyStringIfNotEmpty(soapObjectFlight, FIELD_TypeApp);
        if (mTypeApp != null)
            mTypeApp = mTypeApp.trim();

        mInWebsite = soapObjectFlight.getPropertyAsString(FIELD_InWebSite);
        mOutWebsite = soapObjectFlight.getPropertyAsString(FIELD_OutWebSite);

    }

    /**
     * The plan layout gives one stopover field, copied into the origin for arrivals or the
     * destination for departures. Several keys here are literals whose casing differs from the
     * constants.
     */
    private void parseGetFlightsPlan(SoapObject soapObjectFlights) {

        mHP = soapObjectFlights.getProperty(FIELD_HP).toString();
        mEscale = soapObjectFlights.getProperty(FIELD_Escale).toString();
        String soapType = soapObjectFlights.getPropertyAsString(FIELD_Sens);
        // "a" in any case means arrival; anything else is a departure, matching the detail
        // layout's rule.
        if (soapType.equalsIgnoreCase("a")) {
            mSens = Way.ARRIVAL;
            mAirportFrom = mEscale;
            // Only arrivals read a gate, under the literal key "Gate"; departures keep a null
            // gate.
            mGate = checkAndGetPropertyStringIfNotEmpty(soapObjectFlights,"Gate");
        } else {
            mSens = Way.DEPARTURE;
            mAirportTo = mEscale;
        }

        mDatevolIso = soapObjectFlights.getProperty("DatevolISO").toString();
        mAirline = soapObjectFlights.getProperty(FIELD_Airline).toString();
        setTerminal(soapObjectFlights.getProperty(FIELD_Terminal).toString());
        mCie = soapObjectFlights.getProperty(FIELD_Cie).toString();
        mCie2L = soapObjectFlights.getProperty(FIELD_Cie2L).toString();

        mDatevol = soapObjectFlights.getProperty("Datevol").toString();
        mIDVol = soapObjectFlights.getProperty(FIELD_IDVol).toString();
        // Status defaults to "" when absent; the other fields in this method are read directly and
        // expected to be present.
        mStatus = checkAndGetPropertyString(soapObjectFlights,FIELD_Status);
        mCodeEsc = soapObjectFlights.getProperty("Esc").toString();

    }

    /**
     * Builds a Weather from the temperature and weather code, for example "21" parses to 21. Any
     * RuntimeException from reading or parsing is printed and swallowed, leaving the forecast
     * unchanged.
     */
    private void parseWeather(SoapObject soapObject) {
        try {
            int temperature = Integer.parseInt(soapObject.getPropertyAsString(FIELD_WEATHER_TEMP));
            String weatherId = soapObject.getPropertyAsString(FIELD_WEATHER_CODE);

            mWeatherForecast = new Weather(weatherId, temperature);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the property as a string only when it exists and holds a plain value; a missing
     * property or a nested SoapObject gives null.
     */
    private String checkAndGetPropertyStringIfNotEmpty(@NonNull SoapObject obj, @NonNull String propertyName) {

        return obj.hasProperty(propertyName)
                && !(obj.getProperty(propertyName) instanceof SoapObject) ?
                obj.getPropertyAsString(propertyName) : null;
    }

    /**
     * Maps the helper's null to "", so callers can trim or compare the result without a null
     * check.
     */
    private String checkAndGetPropertyString(@NonNull SoapObject obj, @NonNull String propertyName) {
        String value = checkAndGetPropertyStringIfNotEmpty(obj, propertyName);
        return value == null ? "" : value;
    }

    /**
     * Equality uses the same three fields as hashCode, so equal flights share a hash and can be
     * found in hash-based collections.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Flight)) return false;
        Flight flight = (Flight) o;
        return flight.getIDVol().equals(mIDVol)
                &&
                flight.getDatevolIso().equals(mDatevolIso)
                &&
                flight.getSens() == mSens;

    }

    /**
     * Combines the three key fields with the usual multiply-by-31 scheme, treating a null field as
     * 0.
     */
    @Override
    public int hashCode() {
        int result = mIDVol != null ? mIDVol.hashCode() : 0;
        result = 31 * result + (mDatevolIso != null ? mDatevolIso.hashCode() : 0);
        result = 31 * result + (mSens != null ? mSens.hashCode() : 0);
        return result;
    }

    /**
     * Orders by scheduled moment: with HP set, the ISO date and HP are joined and parsed as
     * "yyyyMMddHH:mm", for example an eight-digit date plus "14:30"; with HP empty, only the date
     * is parsed with a null format.
     */
    @Override
    public int compareTo(@NonNull Flight o) {

        Date myStamp;
        Date otherStamp;

        myStamp = mHP.isEmpty() ? DateUtils.getDateFromString(mDatevolIso, null)
                : DateUtils.getDateFromString(mDatevolIso + mHP, "yyyyMMddHH:mm");
        otherStamp = o.getHP().isEmpty() ? DateUtils.getDateFromString(o.getDatevolIso(), null) :
                DateUtils.getDateFromString(o.getDatevolIso() + o.getHP(), "yyyyMMddHH:mm");
        int result = myStamp.compareTo(otherStamp);
        // On equal moments, flights in the same direction are ordered by IDVol string; otherwise
        // the arrival sorts first, -1 for this arrival and +1 for this departure.
        return result == 0 ? mSens == o.getSens() ? mIDVol.compareTo(o.getIDVol())
                : (mSens == Way.ARRIVAL ? -1 : +1) : result;
    }

    public String getDatevolIso() {
        return mDatevolIso;
    }

    /**
     * Setters of this kind mark the Observable changed without notifying, so a batch of changes
     * can be followed by one notifyObservers call.
     */
    public void setDatevolIso(String mDatevolIso) {
        this.mDatevolIso = mDatevolIso;
        setChanged();
    }

    public Way getSens() {
        return mSens;
    }

    public void setSens(Way mSens) {
        this.mSens = mSens;
        setChanged();
    }

    public String getHP() {
        return mHP;
    }

    public void setHP(String mHP) {
        this.mHP = mHP;
        setChanged();
    }

    public String getIDVol() {
        return mIDVol;
    }

    public void setIDVol(String mIDVol) {
        this.mIDVol = mIDVol;
        setChanged();
    }

    public String getTerminal() {
        return mTerminal;
    }

    /**
     * Values longer than one character lose every "T" and are trimmed, for example "T2" becomes
     * "2" and "T 1" becomes "1". A one-character value such as "T" is kept as given.
     */
    public void setTerminal(String terminal) {
        this.mTerminal = terminal.length() > 1 ? terminal.replace("T", "").trim() : terminal;
        setChanged();
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
        setChanged();
    }

    public String getCodeEVE() {
        return mCodeEVE;
    }

    public void setCodeEVE(String codeEVE) {
        this.mCodeEVE = codeEVE;
        setChanged();
    }

    public String getDatevol() {
        return mDatevol;
    }

    public void setDatevol(String datevol) {
        this.mDatevol = datevol;
        setChanged();
    }

    public String getEscale() {
        return mEscale;
    }

    public void setEscale(String escale) {
        this.mEscale = escale;
        setChanged();
    }

    public String getHeureEsc() {
        return mHeureEsc;
    }

    public void setHeureEsc(String heureEsc) {
        this.mHeureEsc = heureEsc;
        setChanged();
    }

    public String getCie() {
        return mCie;
    }

    public void setCie(String cie) {
        this.mCie = cie;
        setChanged();
    }

    public String getCie2L() {
        return mCie2L;
    }

    public void setCie2L(String cie2L) {
        this.mCie2L = cie2L;
        setChanged();
    }

    public String getGate() {
        return mGate;
    }

    public void setGate(String gate) {
        this.mGate = gate;
        setChanged();
    }

    public String getAirline() {
        return mAirline;
    }

    public void setAirline(String airline) {
        this.mAirline = airline;
        setChanged();
    }

    public String getCodeEsc() {
        return mCodeEsc;
    }

    public void setCodeEsc(String codeEsc) {
        this.mCodeEsc = codeEsc;
        setChanged();
    }

    public String getEstimatedTime() {
        return mEstimatedTime;
    }

    public void setEstimatedTime(String estimatedTime) {
        this.mEstimatedTime = estimatedTime;
        setChanged();
    }

    public String getInfoATime() {
        return mInfoATime;
    }

    /**
     * Unlike most setters, the state setters from here to setBoardingOver leave the changed flag
     * untouched.
     */
    public void setInfoATime(String infoATime) {
        mInfoATime = infoATime;
    }

    public String getBlocTime() {
        return mBlocTime;
    }

    public void setBlocTime(String blocTime) {
        mBlocTime = blocTime;
    }

    public String getLugDelivTime() {
        return mLugDelivTime;
    }

    public void setLugDelivTime(String lugDelivTime) {
        mLugDelivTime = lugDelivTime;
    }

    public String getQreTime() {
        return mQreTime;
    }

    public void setQreTime(String qreTime) {
        mQreTime = qreTime;
    }

    public String getGoToGateTime() {
        return mGoToGateTime;
    }

    public void setGoToGateTime(String mGoToGateTime) {
        this.mGoToGateTime = mGoToGateTime;
    }

    public boolean isCustoms() {
        return mCustoms;
    }

    public void setCustoms(boolean customs) {
        mCustoms = customs;
    }

    public boolean isGoToGate() {
        return mGoToGate;
    }

    public void setGoToGate(boolean goToGate) {
        mGoToGate = goToGate;
    }

    public boolean isLastCall() {
        return mLastCall;
    }

    public void setLastCall(boolean lastCall) {
        mLastCall = lastCall;
    }

    public boolean isDelayed() {
        return mDelayed;
    }

    public void setDelayed(boolean delayed) {
        mDelayed = delayed;
    }

    public boolean isBoardingOver() {
        return mBoardingOver;
    }

    public void setBoardingOver(boolean boardingOver) {
        mBoardingOver = boardingOver;
    }

    public String getBoardingRoom() {
        return mBoardingRoom;
    }

    public void setBoardingRoom(String boardingRoom) {
        this.mBoardingRoom = boardingRoom;
        setChanged();
    }

    public String getZone() {
        return mZone;
    }

    public void setZone(String zone) {
        this.mZone = zone;
        setChanged();
    }

    public String getAirportTo() {
        return mAirportTo;
    }

    public void setAirportTo(String airportTo) {
        this.mAirportTo = airportTo;
        setChanged();
    }

    public String getAirportFrom() {
        return mAirportFrom;
    }

    public void setAirportFrom(String mAirportFrom) {
        this.mAirportFrom = mAirportFrom;
        setChanged();
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String mCity) {
        this.mCity = mCity;
        setChanged();
    }

    public String getAirlineWebsite() {
        return mAirlineWebsite;
    }

    public void setAirlineWebsite(String mAirlineWebsite) {
        this.mAirlineWebsite = mAirlineWebsite;
        setChanged();
    }

    public String getAirlinePhone() {
        return mAirlinePhone;
    }

    public void setAirlinePhone(String mAirlinePhone) {
        this.mAirlinePhone = mAirlinePhone;
        setChanged();
    }

    public String getTypeApp() {
        return mTypeApp;
    }

    public void setTypeApp(String mTypeApp) {
        this.mTypeApp = mTypeApp;
        setChanged();
    }

    public String getSerieApp() {
        return mSerieApp;
    }

    public void setSerieApp(String mSerieApp) {
        this.mSerieApp = mSerieApp;
        setChanged();
    }

    public String getInWebsite() {
        return mInWebsite;
    }

    public void setInWebsite(String mInWebsite) {
        this.mInWebsite = mInWebsite;
        setChanged();
    }

    public String getOutWebsite() {
        return mOutWebsite;
    }

    public void setOutWebsite(String mOutWebsite) {
        this.mOutWebsite = mOutWebsite;
        setChanged();
    }

    public Weather getWeatherForecast() {
        return mWeatherForecast;
    }

    public void setWeatherForecast(Weather mWeatherForecast) {
        this.mWeatherForecast = mWeatherForecast;
        setChanged();
    }


    public String getTapis() {
        return mTapis;
    }

    public void setTapis(String mTapis) {
        this.mTapis = mTapis;
        setChanged();
    }

    public String getLogo() {
        return mLogo;
    }

    public void setLogo(String mLogo) {
        this.mLogo = mLogo;
        setChanged();
    }

    /**
     * Returns 0 until setDetailsFetchStamp has been called.
     */
    public long getDetailsFetchStamp() {
        return mDetailsFetchStamp;
    }

    public void setDetailsFetchStamp(long mDetailsFetchStamp) {
        this.mDetailsFetchStamp = mDetailsFetchStamp;
        setChanged();
    }

    /**
     * Direction of the flight; the parsers derive it from SENS, Sens or the presence of ETD
     * depending on the layout.
     */
    public enum Way {ARRIVAL, DEPARTURE}
}
