// Part of the stand-in for the airport's servers (see StandInServer): the SOAP services. Reads the
// request (method = first Body child, parameters by local name) and answers from the data files:
// flights.json (getFlights, getFlight, getFlightsPlan; dates computed from the requested day),
// airlines/<IATA>.png (airlinesearch), weather.json (getLocalWeather), parkings.json
// (getcarparksonlinex, getcarparkx), ws-users.properties (credentials of the NuSOAP services).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class SoapServices {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String TEMPURI = "http://tempuri.org/";
    private static final DateTimeFormatter ISO_DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    /** A request the data cannot answer: sent back as a SOAP fault. */
    static class Fault extends Exception {
        Fault(String message) {
            super(message);
        }
    }

    static StandInServer.Answer answer(byte[] request) {
        String method = "";
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
            Element body = child(envelope, "Body");
            Element call = body == null ? null : child(body, null);
            if (call == null) {
                throw new Fault("no SOAP body");
            }
            method = call.getLocalName();
            Map<String, String> params = new HashMap<String, String>();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    params.put(n.getLocalName(), n.getTextContent());
                }
            }
            String namespace = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
            Xml result = new Xml();
            boolean asmx = false;
            switch (method) {
                case "getFlights":
                case "getFlight":
                case "getFlightsPlan":
                case "airlinesearch":
                    checkUser(params);
                    flights(method, params, result);
                    break;
                case "getLocalWeather":
                    checkUser(params);
                    result.open("return");
                    writeJson(result, null, read("weather.json"));
                    result.close("return");
                    break;
                case "getcarparksonlinex":
                case "getcarparkx":
                    asmx = true;
                    parkings(method, params, result);
                    break;
                default:
                    throw new Fault("unknown method " + method);
            }
            return StandInServer.Answer.xml(200, envelope(asmx ? "<" + method + "Response xmlns=\"" + TEMPURI + "\"><"
                    + method + "Result>" + result + "</" + method + "Result></" + method + "Response>"
                    : "<ns1:" + method + "Response xmlns:ns1=\"" + Xml.escape(namespace) + "\">" + result + "</ns1:" + method + "Response>"));
        } catch (Fault f) {
            return fault("SOAP-ENV:Client", method + ": " + f.getMessage());
        } catch (Exception e) {
            return fault("SOAP-ENV:Server", method + ": " + e);
        }
    }

    private static String envelope(String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + ENV
                + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<SOAP-ENV:Body>" + content + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    private static StandInServer.Answer fault(String code, String message) {
        return StandInServer.Answer.xml(500, envelope("<SOAP-ENV:Fault><faultcode>" + code + "</faultcode><faultstring>"
                + Xml.escape(message) + "</faultstring></SOAP-ENV:Fault>"));
    }

    private static void checkUser(Map<String, String> params) throws IOException, Fault {
        Properties users = new Properties();
        try (Reader in = StandInServer.reader("ws-users.properties")) {
            users.load(in);
        }
        String user = params.get("ws_username");
        if (user == null || !users.getProperty(user, "\u0000").equals(params.get("ws_password"))) {
            throw new Fault("invalid ws_username or ws_password");
        }
    }

    // ------- FLIGHTS -------

    private static void flights(String method, Map<String, String> params, Xml out) throws IOException, Fault {
        JsonObject data = read("flights.json").getAsJsonObject();
        out.open("return");
        if (method.equals("airlinesearch")) {
            out.open("airlines");
            try (DirectoryStream<Path> logos = Files.newDirectoryStream(StandInServer.dataDir().resolve("airlines"), "*.png")) {
                for (Path logo : logos) {
                    out.open("airline");
                    out.leaf("AIR_IATA", logo.getFileName().toString().replaceFirst("\\.png$", ""));
                    out.leaf("AIR_Logo", Base64.getEncoder().encodeToString(Files.readAllBytes(logo)));
                    out.close("airline");
                }
            }
            out.close("airlines");
            out.close("return");
            return;
        }
        LocalDate day;
        try {
            day = LocalDate.parse(params.get("flightdate"), ISO_DAY);
        } catch (RuntimeException e) {
            throw new Fault("flightdate must be yyyyMMdd");
        }
        out.open("flights");
        if (method.equals("getFlight")) {
            // one flight, on the requested day, found in either direction
            String id = params.get("flightnumber");
            for (String way : new String[]{"departures", "arrivals"}) {
                for (JsonElement e : data.getAsJsonArray(way)) {
                    if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                        detailFlight(data, e.getAsJsonObject(), way.equals("departures"), day, out);
                        out.close("flights");
                        out.close("return");
                        return;
                    }
                }
            }
        } else {
            String sens = params.get("sens");
            if (!"A".equals(sens) && !"D".equals(sens)) {
                throw new Fault("sens must be A or D");
            }
            boolean departure = sens.equals("D");
            JsonArray flights = data.getAsJsonArray(departure ? "departures" : "arrivals");
            // getFlights: the days before and after as well; getFlightsPlan: the requested day
            int[] offsets = method.equals("getFlights") ? new int[]{-1, 0, 1} : new int[]{0};
            for (int offset : offsets) {
                for (JsonElement e : flights) {
                    JsonObject flight = e.getAsJsonObject();
                    if (runsOn(flight, offset)) {
                        if (method.equals("getFlights")) {
                            listFlight(flight, departure, day.plusDays(offset), out);
                        } else {
                            planFlight(data, flight, departure, day, out);
                        }
                    }
                }
            }
        }
        out.close("flights");
        out.close("return");
    }

    /** "days": offsets from the requested day on which the flight runs (default -1, 0 and 1). */
    private static boolean runsOn(JsonObject flight, int offset) {
        if (!flight.has("days")) {
            return true;
        }
        for (JsonElement d : flight.getAsJsonArray("days")) {
            if (d.getAsInt() == offset) {
                return true;
            }
        }
        return false;
    }

    /** getFlights layout: a departure is told by its ETD element. */
    private static void listFlight(JsonObject f, boolean departure, LocalDate day, Xml out) {
        out.open("vol");
        out.leaf("HP", string(f, "time"));
        if (departure) {
            out.leaf("ETD", f.has("estimated") ? string(f, "estimated") : null);
            out.leaf("AirportTo", string(f, "airport"));
            optional(out, "SALLE", f, "room");
            optional(out, "PORTE_VISTA", f, "gate");
            optional(out, "ZONE", f, "zone");
        } else {
            optional(out, "ETA", f, "estimated");
            out.leaf("AirportFrom", string(f, "airport"));
            optional(out, "SORTIE", f, "gate");
            optional(out, "Tapis", f, "belt");
        }
        out.leaf("DATEVOLISO", day.format(ISO_DAY));
        optional(out, "Status", f, "status");
        optional(out, "EVE", f, "eve");
        out.leaf("Airline", string(f, "airline"));
        out.leaf("Terminal", string(f, "terminal"));
        out.leaf("Cie", string(f, "icao"));
        out.leaf("Cie2L", string(f, "iata"));
        out.leaf("Escale", string(f, "airport"));
        out.leaf("IDVol", string(f, "id"));
        optional(out, "HESC", f, "otherTime");
        optional(out, "ESC", f, "airportCode");
        more(f, out);
        out.close("vol");
    }

    /** getFlight layout. */
    private static void detailFlight(JsonObject data, JsonObject f, boolean departure, LocalDate day, Xml out) {
        String home = string(data.getAsJsonObject("home"), "name");
        out.open("vol");
        out.leaf("HP", string(f, "time"));
        out.leaf("SENS", departure ? "D" : "A");
        out.leaf("AIRPORTTO", departure ? string(f, "airport") : home);
        out.leaf("AIRPORTFROM", departure ? home : string(f, "airport"));
        optional(out, "HETA_ETD", f, "estimated");
        out.leaf("DATEVOLISO", day.format(ISO_DAY));
        optional(out, "EVE", f, "status");
        optional(out, "EVECode", f, "eve");
        out.leaf("AIRLINE", string(f, "airline"));
        out.leaf("TERMINAL", string(f, "terminal"));
        out.leaf("CIE_OACI_CODE", string(f, "icao"));
        out.leaf("CIE", string(f, "iata"));
        if (departure) {
            optional(out, "SALLE", f, "room");
            optional(out, "PORTE_VISTA", f, "gate");
            optional(out, "ZONE", f, "zone");
        } else {
            optional(out, "SORTIE", f, "gate");
            optional(out, "TAPIS", f, "belt");
        }
        out.leaf("CITY", f.has("city") ? string(f, "city") : string(f, "airport"));
        optional(out, "HESC", f, "otherTime");
        optional(out, "ESC", f, "airportCode");
        out.leaf("DATEVOL", displayDate(data, day));
        optional(out, "AirlinePhoneNumber_ez", f, "phone");
        optional(out, "AirLineWebSite", f, "website");
        out.leaf("SERIEAPP", string(f, "aircraftSeries"));
        optional(out, "TYPEAPP", f, "aircraft");
        out.leaf("InWebSite", string(f, "inWebSite"));
        out.leaf("OutWebSite", string(f, "outWebSite"));
        more(f, out);
        out.close("vol");
    }

    /** getFlightsPlan layout (its own capitalisation). */
    private static void planFlight(JsonObject data, JsonObject f, boolean departure, LocalDate day, Xml out) {
        out.open("vol");
        out.leaf("HP", string(f, "time"));
        out.leaf("Escale", string(f, "airport"));
        out.leaf("Sens", departure ? "D" : "A");
        out.leaf("DatevolISO", day.format(ISO_DAY));
        out.leaf("Airline", string(f, "airline"));
        out.leaf("Terminal", string(f, "terminal"));
        out.leaf("Cie", string(f, "icao"));
        out.leaf("Cie2L", string(f, "iata"));
        out.leaf("Datevol", displayDate(data, day));
        out.leaf("IDVol", string(f, "id"));
        out.leaf("Esc", string(f, "airportCode"));
        if (!departure) {
            optional(out, "Gate", f, "gate");
        }
        optional(out, "Status", f, "status");
        more(f, out);
        out.close("vol");
    }

    private static String displayDate(JsonObject data, LocalDate day) {
        return day.format(DateTimeFormatter.ofPattern(string(data, "displayDate")));
    }

    /** "more": further fields written as they are (state flags, weather). */
    private static void more(JsonObject f, Xml out) {
        if (f.has("more")) {
            writeJson(out, null, f.get("more"));
        }
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static void optional(Xml out, String name, JsonObject f, String key) {
        if (f.has(key) && !f.get(key).isJsonNull()) {
            out.leaf(name, f.get(key).getAsString());
        }
    }

    // ------- PARKINGS -------

    private static void parkings(String method, Map<String, String> params, Xml out) throws IOException, Fault {
        JsonArray parks = read("parkings.json").getAsJsonArray();
        if (method.equals("getcarparksonlinex")) {
            out.leaf("result", String.valueOf(parks.size() == 0 ? -1 : parks.size()));
            out.open("parks");
            for (JsonElement park : parks) {
                writePark(park.getAsJsonObject(), out);
            }
            out.close("parks");
            return;
        }
        String id = params.get("id");
        for (JsonElement park : parks) {
            if (string(park.getAsJsonObject(), "id").equals(id)) {
                writePark(park.getAsJsonObject(), out);
                return;
            }
        }
        throw new Fault("no car park " + id);
    }

    /** A car park as in the data; without "updateddate" it is dated now. */
    private static void writePark(JsonObject park, Xml out) {
        out.open("park");
        writeJson(out, null, park);
        if (!park.has("updateddate")) {
            out.leaf("updateddate", new SimpleDateFormat("MM/dd/yyyy HH:mm").format(new Date()));
        }
        out.close("park");
    }

    // ------- DATA -------

    private static JsonElement read(String name) throws IOException {
        try (Reader in = StandInServer.reader(name)) {
            return JsonParser.parseReader(in);
        }
    }

    /**
     * JSON as plain nested elements: an object's members become children, an array's items
     * children named after the array less its final "s" (parks → park), a value a typed text leaf.
     */
    private static void writeJson(Xml out, String name, JsonElement e) {
        if (e.isJsonNull()) {
            return;
        }
        if (e.isJsonPrimitive()) {
            out.leaf(name, e.getAsString());
            return;
        }
        if (name != null) {
            out.open(name);
        }
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> member : e.getAsJsonObject().entrySet()) {
                writeJson(out, member.getKey(), member.getValue());
            }
        } else {
            String item = name == null ? "item" : name.replaceFirst("s$", "");
            for (JsonElement i : e.getAsJsonArray()) {
                writeJson(out, item, i);
            }
        }
        if (name != null) {
            out.close(name);
        }
    }

    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    /** A small XML writer: a null leaf is an empty untyped element, a text leaf is typed xsd:string. */
    static class Xml {
        private final StringBuilder sb = new StringBuilder();

        void open(String name) {
            sb.append('<').append(name).append('>');
        }

        void close(String name) {
            sb.append("</").append(name).append('>');
        }

        void leaf(String name, String value) {
            if (value == null) {
                sb.append('<').append(name).append("/>");
            } else {
                sb.append('<').append(name).append(" xsi:type=\"xsd:string\">").append(escape(value)).append("</").append(name).append('>');
            }
        }

        static String escape(String s) {
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }

        @Override
        public String toString() {
            return sb.toString();
        }
    }
}
