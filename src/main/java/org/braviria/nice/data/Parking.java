/*
 * Builds a parking record from a SOAP response object and holds it for the rest of the app. The
 * constructor hands the SoapObject to fillWithData, which reads required and optional properties
 * by the FIELD_ names, converts numbers, colour, date and coordinates, and groups per-terminal
 * access times. The same method can be called again later with fresh data for the same ID to
 * refresh the object in place. Optional properties that are absent leave the previous value
 * untouched, so a refresh only overwrites what the response carries. Equality and hash code depend
 * on the ID alone.
 */
package org.braviria.nice.data;

import android.graphics.Color;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class Parking {

    /**
     * Access modes used as keys of each terminal's SparseIntArray in accessTimes, as read from the
     * accessmode property.
     */
    public static final int ACCESS_PEDESTRIAN = 10;
    public static final int ACCESS_SHUTTLE = 20;

    public static final String ACCESS_TERMINAL_1 = "Terminal 1";
    public static final String ACCESS_TERMINAL_2 = "Terminal 2";

    /**
     * Property names looked up in the SoapObject by fillWithData; changing one changes which
     * response element is read.
     */
    private static final String FIELD_PARK_ACC_MODE = "accessmode";
    private static final String FIELD_PARK_ACC_TIME = "accesstime";
    private static final String FIELD_PARK_AVAILABLE = "available";
    private static final String FIELD_PARK_CAT = "categorydescription";
    private static final String FIELD_PARK_CAT_COLOR = "categorycolor";
    private static final String FIELD_PARK_CAT_LOGO = "categorylogo";
    private static final String FIELD_PARK_DESIGN = "designation";
    private static final String FIELD_PARK_ID = "id";
    private static final String FIELD_PARK_IMG_LIST = "images";
    private static final String FIELD_PARK_IMG_URL = "url";
    private static final String FIELD_PARK_LABEL = "label";
    private static final String FIELD_PARK_LAT = "gpslat";
    private static final String FIELD_PARK_LNG = "gpslon";
    private static final String FIELD_PARK_LOGO = "logo";
    private static final String FIELD_PARK_OCCUPATION = "occupation";
    private static final String FIELD_PARK_OCCUP_PC = "occupationpercent";
    private static final String FIELD_PARK_AVAIL_PC = "availablepercent";
    private static final String FIELD_PARK_STOCK = "stock";
    private static final String FIELD_PARK_TERM = "terminal";
    private static final String FIELD_PARK_TERMINALS = "terminals";
    private static final String FIELD_PARK_TIME_BOOK = "delaymin";
    private static final String FIELD_PARK_UPDATE = "updateddate";
    String categoryIconURL;
    /**
     * -1 marks an object whose data has not been loaded yet; fillWithData uses it to decide
     * whether a differing incoming ID is an error.
     */
    private int id = -1;
    private String label;
    private String designation;
    private int stock;
    private int vacancies;
    private int occupation;
    private int occupationPercent;
    private int vacanciesPercent;
    private String minBookingDuration;
    private String categoryName;
    private int categoryColor;
    private Date lastUpdate;
    private String info;
    private String warning;
    private String description;
    private String iconURL;
    /**
     * Stays null when either GPS property is missing, empty or a nested element.
     */
    private LatLng coordinates;
    private List<String> picturesURLs;
    // services access times
    private Map<String, SparseIntArray> accessTimes;

    /**
     * Throws IllegalArgumentException when the object has no id property or when a value fails to
     * parse as described in fillWithData.
     */
    public Parking(@NonNull SoapObject jo) throws IllegalArgumentException {
        fillWithData(jo);
    }

    public void fillWithData(@NonNull SoapObject jo) throws IllegalArgumentException {
        // The id is the only property checked before reading; without it the object could not be
        // matched on later refreshes.
        if (!jo.hasProperty(FIELD_PARK_ID)) {
            throw new IllegalArgumentException();
        }
        // Integer.valueOf throws NumberFormatException, a subclass of IllegalArgumentException,
        // for a non-numeric id, so callers catching the declared exception also catch this.
        int thisID = Integer.valueOf(jo.getPropertyAsString(FIELD_PARK_ID));
        // Refusing a different ID keeps equals and hashCode stable, so an object already placed in
        // a set or map cannot turn into another parking. The first fill, with id still -1, accepts
        // any value.
        if (this.id != -1 && thisID != this.id) {
            throw new IllegalArgumentException();
        }

        this.setID(thisID);
        this.setLabel(jo.getPropertyAsString(FIELD_PARK_LABEL));
        this.setDesignation(checkAndGetPropertyString(jo, FIELD_PARK_DESIGN));
        // available is read without a presence check, unlike the counts below, and becomes the
        // vacancies value.
        this.setVacancies(Integer.valueOf(jo.getPropertyAsString(FIELD_PARK_AVAILABLE)));

        // Each optional count is set only when present, so on a refresh a missing property keeps
        // the earlier number rather than resetting it to 0.
        if (jo.hasProperty(FIELD_PARK_OCCUPATION)) {
            this.setOccupation(Integer.valueOf(jo.getPropertyAsString(FIELD_PARK_OCCUPATION)));
        }
        if (jo.hasProperty(FIELD_PARK_STOCK)) {
            this.setStock(Integer.valueOf(jo.getPropertyAsString(FIELD_PARK_STOCK)));
        }
        if (jo.hasProperty(FIELD_PARK_OCCUP_PC)) {
            this.setOccupationPercent(Integer.valueOf(jo.getPropertyAsString(FIELD_PARK_OCCUP_PC)));
        }
        if (jo.hasProperty(FIELD_PARK_AVAIL_PC)) {
            this.setVacanciesPercent(Integer.valueOf(jo.getPropertyAsString(FIELD_PARK_AVAIL_PC)));
        }
        if (jo.hasProperty(FIELD_PARK_TIME_BOOK)) {
            this.setMinBookingDuration(jo.getPropertyAsString(FIELD_PARK_TIME_BOOK));
        }
        if (jo.hasProperty(FIELD_PARK_CAT)) {
            this.setCategoryName(jo.getPropertyAsString(FIELD_PARK_CAT));
        }
        if (jo.hasProperty(FIELD_PARK_CAT_LOGO)) {
            this.setCategoryIconURL(jo.getPropertyAsString(FIELD_PARK_CAT_LOGO));
        }
        if (jo.hasProperty(FIELD_PARK_CAT_COLOR)) {
            // Color.parseColor accepts forms such as #RRGGBB and throws IllegalArgumentException
            // for a string it cannot read, which stops the rest of the fill.
            this.setCategoryColor(Color.parseColor(jo.getPropertyAsString(FIELD_PARK_CAT_COLOR)));
        }

        // Expected text is month/day/year, then 24-hour hours and minutes; on a ParseException the
        // trace is printed and lastUpdate keeps its prior value, null on the first fill.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        try {
            this.setLastUpdate(sdf.parse(jo.getPropertyAsString(FIELD_PARK_UPDATE)));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A new map is built on every fill and swapped in once the loop finishes, so terminals
        // dropped from the response disappear instead of lingering.
        Map<String, SparseIntArray> accTimes = new HashMap<String, SparseIntArray>();
        SoapObject terminalsArray = (SoapObject) jo.getProperty(FIELD_PARK_TERMINALS);
        for (int t = 0; t < terminalsArray.getPropertyCount(); t++) {
            SoapObject soap_term = (SoapObject) terminalsArray.getProperty(t);
            String terminalKey = soap_term.getPropertyAsString(FIELD_PARK_TERM);
            // Several entries can name the same terminal and then share one SparseIntArray; for
            // example entries (Terminal 1, 10, 5) and (Terminal 1, 20, 12) give Terminal 1 → {10:
            // 5, 20: 12}.
            SparseIntArray servicesTimes = accTimes.get(terminalKey);
            if (servicesTimes == null) {
                servicesTimes = new SparseIntArray();
                accTimes.put(terminalKey, servicesTimes);
            }
            // Maps access mode to access time. SparseIntArray.append is fastest when modes arrive
            // in ascending order but still handles other orders, and a repeated mode for one
            // terminal overwrites the earlier time.
            servicesTimes.append(
                    Integer.valueOf(soap_term.getPropertyAsString(FIELD_PARK_ACC_MODE)),
                    Integer.valueOf(soap_term.getPropertyAsString(FIELD_PARK_ACC_TIME))
            );
        }
        this.setAccessTimes(accTimes);

        // checkAndGetPropertyString turns a missing or nested element into an empty string, so the
        // check below can skip the coordinates instead of failing.
        String lonStr = checkAndGetPropertyString(jo, FIELD_PARK_LNG);
        String latStr = checkAndGetPropertyString(jo, FIELD_PARK_LAT);
        if (!"".equals(lonStr) && !"".equals(latStr)) {
            Double lon = Double.parseDouble(lonStr);
            Double lat = Double.parseDouble(latStr);
            // LatLng takes latitude first, the reverse of the order the strings were read in.
            this.setCoordinates(new LatLng(lat, lon));
        }
        this.setIconURL(jo.getPropertyAsString(FIELD_PARK_LOGO));
        // Without an images property the previous picture list, or null on the first fill, is
        // kept.
        if (jo.hasProperty(FIELD_PARK_IMG_LIST)) {
            SoapObject picturesURLsArray = (SoapObject) jo.getProperty(FIELD_PARK_IMG_LIST);
            List<String> pictures = new ArrayList<>();
            for (int p = 0; p < picturesURLsArray.getPropertyCount(); p++) {
                pictures.add(((SoapObject) picturesURLsArray.getProperty(p)).getPropertyAsString(FIELD_PARK_IMG_URL));
            }
            this.setPicturesURLs(pictures);
        }
    }

    /**
     * Returns the property's text, or an empty string when the property is absent or holds a
     * nested SoapObject rather than a simple value.
     */
    private String checkAndGetPropertyString(SoapObject jo, String propertyKey) {
        if (!jo.hasProperty(propertyKey)) {
            return "";
        }
        if (jo.getProperty(propertyKey) instanceof SoapObject) {
            return "";
        }
        return jo.getPropertyAsString(propertyKey);
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMinBookingDuration() {
        return minBookingDuration;
    }

    public void setMinBookingDuration(String minBookingDuration) {
        this.minBookingDuration = minBookingDuration;
    }

    public int getStock() {
        return stock;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public int getVacancies() {
        return vacancies;
    }

    public void setVacancies(int vacancies) {
        this.vacancies = vacancies;
    }

    public int getOccupation() {
        return occupation;
    }

    public void setOccupation(int occupation) {
        this.occupation = occupation;
    }

    public int getOccupationPercent() {
        return occupationPercent;
    }

    public void setOccupationPercent(int occupationPercent) {
        this.occupationPercent = occupationPercent;
    }

    public int getVacanciesPercent() {
        return vacanciesPercent;
    }

    public void setVacanciesPercent(int vacanciesPercent) {
        this.vacanciesPercent = vacanciesPercent;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public LatLng getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(LatLng coordinates) {
        this.coordinates = coordinates;
    }

    public String getIconURL() {
        return iconURL;
    }

    public void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }

    public List<String> getPicturesURLs() {
        return picturesURLs;
    }

    public void setPicturesURLs(List<String> picturesURLs) {
        this.picturesURLs = picturesURLs;
    }

    public Map<String, SparseIntArray> getAccessTimes() {
        return accessTimes;
    }

    public void setAccessTimes(Map<String, SparseIntArray> accessTimes) {
        this.accessTimes = accessTimes;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public int getCategoryColor() {
        return categoryColor;
    }

    public void setCategoryColor(int categoryColor) {
        this.categoryColor = categoryColor;
    }

    public String getCategoryIconURL() {
        return categoryIconURL;
    }

    public void setCategoryIconURL(String categoryIconURL) {
        this.categoryIconURL = categoryIconURL;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Parking that = (Parking) o;

        // Identity is the parking ID only; counts, dates and other data play no part, so a
        // refreshed and an older copy of one parking compare equal.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
