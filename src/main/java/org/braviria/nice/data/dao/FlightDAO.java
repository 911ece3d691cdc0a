package org.braviria.nice.data.dao;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.Time;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.Flight;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.util.DataUtils;
import org.braviria.nice.util.DateUtils;
import org.braviria.nice.util.WSCallTask;
import org.ksoap2.serialization.SoapObject;

/**
 * Data Access Object pour les calls WS (retour de SoapObject)
 */
public class FlightDAO extends SOAPWSUtility {

	// ------- ATTRIBUTES -------
	
	private static final String TAG = "FlightDAO";

	private static final String NAMESPACE = "urn:ancawsdl";
	private static final String SOAP_ACTION = "urn:ancaflights";
	public static final String LOGIN = "ws_user@example.com";
	public static final String PWD = "WS_PASSWORD_PLACEHOLDER";
	
	public static final String TASK_FETCH_FLIGHTS = "fetchFlights";
	public static final String TASK_FETCH_DETAILS = "fetchFlightDetails";
	public static final String TASK_FETCH_FLIGHT_PLAN = "fetchFlightPlan";
	public static final String TASK_FETCH_LOGOS = "fetchLogos";
	
	private String _todayStringDate;
	private String _yesterdayStringDate;
	private String _tomorrowStringDate;

	private SimpleDateFormat _isoDateFormat = new SimpleDateFormat("yyyyMMdd");
	
	private Flight _plannedFlight;
	private List<Flight> _followedFlights;
	private long _flightsFetchStamp;
	
	private List<FlightsUpdateListener> _flightUpdateListeners = new ArrayList<FlightsUpdateListener>();
	/**
	 * Keyed by flight date (yyyyMMdd), then by IDVol. Each fetch replaces the whole map rather
	 * than merging into it, so readers holding an old map keep the old content.
	 */
	private Map<String, Map<String, Flight>> _departureFlightMap = new LinkedHashMap<String, Map<String, Flight>>();
	private Map<String, Map<String, Flight>> _arrivalFlightMap = new LinkedHashMap<String, Map<String, Flight>>();

	// ------- CONSTRUCTORS -------
	
	/**
	 * Initialisations
	 */
	public FlightDAO() {
		super();
		// Sets the day keys so that lookups before the first fetch use the current dates.
		initDateStrings();
	}

	// ------- ASYNC CALL -------

	/**
	 * Récupération (asynchrone) des vols arrivées + départs depuis internet
	 * @param listener : permet d'être notifié et d'accéder au résultat de la tache asynchrone
	 * @param language : langue des vols retournés
	 */
	public AsyncTask<Void, Integer, Object> fetchFlightsAsync(WSCallTaskListener listener, final String language) {
		// Returns null without starting anything when there is no connectivity, so callers must
		// check before using the task.
		if (!DataManagerSingleton.getInstance().connectivityTest()) {
			return null;
		} else {
			AsyncTask<Void, Integer, Object> task = new WSCallTask(listener, TASK_FETCH_FLIGHTS) {
				protected Boolean doInBackground(Void... params) {

					Log.d(TAG, "Recuperation internet fetchFlightsAsync");

					List<Flight> allDepartures = getFlights(language, "D"); // recherches départ
					List<Flight> allArrivals = getFlights(language, "A"); // recherches arrivée

					// Both directions must succeed; on any failure the previous maps, stamp and
					// followed flights are left unchanged.
					if (allDepartures != null && allArrivals != null) {
						_departureFlightMap = generateMap(allDepartures);
						_arrivalFlightMap = generateMap(allArrivals);

						// estampillage de l'instant de récup 
						Time t = new Time();
						t.setToNow();
						_flightsFetchStamp = t.toMillis(false);

						// Runs after both maps are replaced, because it looks followed flights up
						// in the new maps.
						refreshFollowedFlights(); // refresh les vols suivis

						return true;
					} else {
						return false;
					}
				}

				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					Boolean success = (Boolean) result;
					// Runs on the UI thread; listeners are told only after a successful fetch.
					if (success) {
						notifyFlightsUpdateListeners(); // notifie les listener que les vols ont changes
					}
				}
			};
			return task.execute();
		}
	}

	/**
	 * Appel asynchrone au WS pour refresh les details d'1 vol
	 * @param listener : contenant la méthode handler du resultat
	 * @param language : langue pour la récupération
	 * @param flight : vol a "refresh" (un résultat renvoyé sera le même vol, mais avec des propiétés à jour ; ce vol est notifié)
	 */
	public AsyncTask<Void, Integer, Object> fetchFlightDetailsAsync(WSCallTaskListener listener, final String language, final Flight flight) {
		if (!DataManagerSingleton.getInstance().connectivityTest()) {
			return null;
		} else {
			AsyncTask<Void, Integer, Object> task = new WSCallTask(listener, TASK_FETCH_DETAILS){
				protected Flight doInBackground(Void... params) {

					Log.d(TAG, "Recuperation internet fetchFlightDetailsAsync");

					// récupération des détails du vol
					boolean success = getFlightDetails(language, flight);
					if (success) {
						// Weather is attached only to arrivals dated today, tomorrow or the day
						// after, using forecast offsets 0, 1 and 2. Other dates and all departures
						// get no forecast.
						if (flight.getSens() == Flight.Way.ARRIVAL) { // vol arrivée
							// récupération de la meteo à la date de l'arrivée du vol
							String flightDate = flight.getDatevolIso();
							if (flightDate.equals(_todayStringDate)) {
								flight.setWeatherForecast(WeatherDAO.getLocalWeather(0));
							} else if (flightDate.equals(_tomorrowStringDate)) {
								flight.setWeatherForecast(WeatherDAO.getLocalWeather(1));
							} else if (flightDate.equals(DateUtils.getDateString(2))) {
								flight.setWeatherForecast(WeatherDAO.getLocalWeather(2));
							}
						}
						return flight;
					} else {
						return null;
					}
				}

				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					if (result instanceof Flight) {
						((Flight)result).notifyObservers(); // notifie les observers
					}
				}
			};
			// Started through DataManagerSingleton.startMyTask, unlike the other fetches, which
			// call execute directly.
			return DataManagerSingleton.startMyTask(task, new Void[0]);
		}
	}
	
	/**
	 * Appel asynchrone au WS pour récupérer les vols planifiés
	 * @param date : Date cible
	 * @param way : sens des vols (départs ou arrivées)
	 * @param listener : contenant la méthode handler du resultat (renvoi la liste des vols planifiés)
	 */
	public AsyncTask<Void, Integer, Object> fetchFlightPlanAsync(final Date date, final Flight.Way way, WSCallTaskListener listener) {
		if (!DataManagerSingleton.getInstance().connectivityTest())
			return null;
		AsyncTask<Void, Integer, Object> task = new WSCallTask(listener, TASK_FETCH_FLIGHT_PLAN){
			protected List<Flight> doInBackground(Void... params) {
	
				Log.d(TAG, "Recuperation internet fetchFlightPlanAsync");
				
				return getFlightsPlan(date, way);
			}
		};
		return task.execute();
	}

	/**
	 * Appel au WS getAirlinesLogos avec le résultats dans l'async task puis génération de fichiers PNG (logos des compagnies aériennes)
	 * @param listener : récupération du résultat
	 */
	public AsyncTask<Void, Integer, Object> fetchAirlineLogosAsync(WSCallTaskListener listener) {
		if (!DataManagerSingleton.getInstance().connectivityTest())
			return null;
		AsyncTask<Void, Integer, Object> task = new WSCallTask(listener, TASK_FETCH_LOGOS){
			protected List<String> doInBackground(Void... params) {
				return getAirlinesLogos();
			}
		};
		return task.execute();
	}

	// ------- FETCH METHODS -------
	
	/**
	 * Récupère la liste des vols arrivées/départs
	 * @param language : Langue du résultat
	 * @param flightDate : Date du/des vol(s) ; format iso
	 * @param sens : "D" (départs) / "A" (arrivées)
	 * @param airport
	 * @param flightNumber
	 * @param airline
	 * @param timePeriod
	 * @return Liste de vols (future ou null si erreur)
	 */
	public List<Flight> getFlights(String language, String flightDate, String sens, String airport, String flightNumber, String airline, int timePeriod) {
		// préparation des paramètres du WS
		HashMap<String, Object> params = new HashMap<String, Object>();
		// certains paramètres sont obligatoires
		if (language != null) {
			params.put("language", language);
		} else {
			params.put("language", "FR"); // langue par défaut
		}
		// The substituted today date is kept in flightDate because it is reused below to date
		// flights that arrive without one.
		if (flightDate != null) {
			params.put("flightdate", flightDate);
		} else {
			// si au final pas de date renseignée on force aujourd'hui
			Date today = new Date();
			flightDate = _isoDateFormat.format(today);
			params.put("flightdate", flightDate);
		}
		// sinon vide par défaut
		if (sens != null)
			params.put("sens", sens);
		else
			params.put("sens", "A");
		if (airport != null)
			params.put("airport", airport);
		else
			params.put("airport", "");
		if (flightNumber != null)
			params.put("flightnumber", flightNumber);
		else
			params.put("flightnumber", "");
		if (airline != null)
			params.put("airline", airline);
		else
			params.put("airline", "");
		// The value is sent as given, 0 included; the overloads below pass -2 and -1.
		if (timePeriod != 0)
			params.put("timeperiod", timePeriod);
		else
			params.put("timeperiod", 0);
		
		List<Flight> retFlights = parseWSReturn(callFlightWS("getFlights", params), "getFlights");

		if (retFlights == null)
			return null;
		else {
			// correction/sécurité si le vol ne possède pas de date
			for (Flight f : retFlights) {
				if (f.getDatevolIso() == null) {
					f.setDatevolIso(flightDate);
				}
			}
			
			return retFlights;
		}
	}
	
	/**
	 * Recherche des vols à la date du jour
	 * Sans options de recherche (uniquement la langue non forcée sinon FR par défaut)
	 * @param language
	 * @param sens
	 * @return
	 */
	public List<Flight> getFlights(String language, String sens) {
		return getFlights(language, null, sens, null, null, null, -2);
	}
	
	/**
	 * Recherche des vols à la date spécifiée
	 * Sans options de recherche (uniquement la langue non forcée sinon FR par défaut)
	 * @param language
	 * @param sens
	 * @param flightDate
	 * @return
	 */
	public List<Flight> getFlights(String language, String sens, String flightDate) {
		return getFlights(language, flightDate, sens, null, null, null, -1);
	}
	
	/**
	 * Suivi de vol
	 * @param language
	 * @param flightDate
	 * @param plan
	 * @return
	 */
	public List<Flight> getFlight(String language, String flightDate, int plan) {
		// préparation des paramètres du WS
		HashMap<String, Object> params = new HashMap<String, Object>();
		// certains paramètres sont obligatoires
		if (language != null)
			params.put("language", language);
		else
			params.put("language", "FR");
		if (flightDate != null)
			params.put("flightdate", flightDate);
		else {
			// si au final pas de date renseignée on force aujourd'hui
			Date today = new Date();
			params.put("flightdate", _isoDateFormat.format(today));
		}
		
		params.put("flightnumber", "");
		params.put("plan", plan);
		
		return parseWSReturn(callFlightWS("getFlight", params), "getFlight");
	}
	
	/**
	 * Mise à jour du contenu de Flight avec les détails stockés dans le WS
	 * @param language
	 * @param flight
	 * @return
	 */
	public boolean getFlightDetails(String language, Flight flight) {

		// détermine si le vol est passé ou non
		Date dateVolDate = null;
		try {
			dateVolDate = _isoDateFormat.parse(flight.getDatevolIso());
		} catch (ParseException pe) {
			Log.e(TAG, "error in getFlightDetails " + pe.toString());
			dateVolDate = new java.util.Date(); // auj
		}
		Calendar now = Calendar.getInstance();
		Calendar dateVolCal = Calendar.getInstance();
		dateVolCal.setTime(dateVolDate);
		int plan = 0; 
		// plan is 1 only when compareCalendarDay(now, flight day) returns -1, otherwise 0. An
		// unparseable date falls back to now.
		if (DateUtils.compareCalendarDay(now, dateVolCal) == -1) { // passé ?
			plan = 1;
		}

		SoapObject soap = getFlightSoap(language, flight.getDatevolIso(), flight.getIDVol(), plan);
		// On failure the flight is left as it was; the details stamp is set only after a
		// successful update.
		if (soap == null)
			return false;
		else {
			flight.updateFlightDetails(soap);
			flight.setDetailsFetchStamp(System.currentTimeMillis());
			return true;
		}
	}
	
	/**
	 * Récupere un flightSoap
	 * @param language
	 * @param flightDate
	 * @param flightNumber
	 * @param plan
	 * @return flightSoap le vol de la liste plan si trouvé
	 */
	public SoapObject getFlightSoap(String language, String flightDate, String flightNumber, int plan) {
		// si le numéro de vol est null => erreur
		if (flightNumber == null) {
			return null;
		}
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		// certains paramètres sont obligatoires
		if (language != null)
			params.put("language", language);
		else
			params.put("language", "FR");
		if (flightDate != null)
			params.put("flightdate", flightDate);
		else {
			// si au final pas de date renseignée on force aujourd'hui
			Date today = new Date();
			params.put("flightdate", _isoDateFormat.format(today));
		}
		
		params.put("flightnumber", flightNumber);
		params.put("plan", plan);
		
		try {
			SoapObject ret = callFlightWS("getFlight", params);
			SoapObject flights = (SoapObject) ret.getProperty("flights");
			return (SoapObject) flights.getProperty("vol");
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Récupère les vols planifiés
	 * @param date
	 * @param way
	 * @return Liste de vols ou null si erreur
	 */
	public List<Flight> getFlightsPlan(Date date, Flight.Way way) {
		// Uses the default language, no filters, timePeriod 1 and dateRange 0.
		return getFlightsPlan(null, date, way, null, null, null, 1, 0);
	}

	public List<Flight> getFlightsPlan(String language, Date date, Flight.Way way, String airport, String flightNumber, String airline, int timePeriod, int dateRange) {
		// préparation des paramètres du WS
		HashMap<String, Object> params = new HashMap<String, Object>();
		// paramètres obligatoires
		params.put("language", (language == null) ? "FR" : language);
		// A null date means today, and a null way means arrivals. Unlike getFlights, timeperiod
		// and daterange are sent as strings.
		params.put("flightdate", _isoDateFormat.format((date == null) ? new Date() : date));
		params.put("sens", ((way == null) ? Flight.Way.ARRIVAL : way) == Flight.Way.ARRIVAL ? "A" : "D");
		// paramètres optionnels
		params.put("airport", (airport == null) ? "" : airport);
		params.put("flightnumber", (flightNumber == null) ? "" : flightNumber);
		params.put("airline", (airline == null) ? "" : airline);
		params.put("timeperiod", String.valueOf(timePeriod));
		params.put("daterange", String.valueOf(dateRange));
		
		return parseWSReturn(callFlightWS("getFlightsPlan", params), "getFlightsPlan");
	}	

	/**
	 * Appel au WS getAirlinesLogos avec le résultats + génération de fichiers PNG (logos des compagnies aériennes)
	 * @return Liste des codes IATA, null si erreur
	 */
	public List<String> getAirlinesLogos() {
		List<String> iataCodes = new ArrayList<String>(); // retour
		Context context = DataManagerSingleton.getInstance().getContext();
		
		try {
			SoapObject retSO = callFlightWS("airlinesearch", null);
			retSO = (SoapObject) retSO.getProperty("airlines");
			int nbAirlines = retSO.getPropertyCount();
			for (int i = 0; i< nbAirlines; i++) { // parcours compagnies
				// récupe code IATA et logo base64
				SoapObject airlinesObject = (SoapObject) retSO.getProperty(i); // l 'élément contenant la compagnie en cours
				String airlineIata = airlinesObject.getPropertyAsString("AIR_IATA");
				String airlineLogoB64 = airlinesObject.getPropertyAsString("AIR_Logo");
				// generation fichier PNG
				if (DataUtils.decodeBase64AndSaveInFile(context, airlineLogoB64, airlineIata + ".png")) {
					iataCodes.add(airlineIata); 
				}
			}
			return iataCodes;
		} catch (Exception e) {
			return null;
		}
	}
	
	// ------- UTILS METHODS -------
	
	/**
	 * Parse et transforme le retour du WS en liste de vols
	 * @param WSReturn
	 * @param function
	 * @return
	 */
	private List<Flight> parseWSReturn(SoapObject WSReturn, String function) {
		// Recursive walk: a SoapObject whose properties are nested objects is descended into, and
		// the first plain property met makes the current object itself one Flight. The break stops
		// a flight with N plain fields from being added N times. A null input gives null, but an
		// object with no properties gives an empty list.
		if (WSReturn == null)
			return null;
		
		List<Flight> flights = new ArrayList<Flight>();
		int nbProps = WSReturn.getPropertyCount();
		for (int i = 0; i < nbProps; i++) {
			Object currProperty = WSReturn.getProperty(i);
			if (currProperty instanceof SoapObject) {
				flights.addAll(parseWSReturn((SoapObject) currProperty, function));
			} else {
				Log.d(TAG, "Pas un soapObject");
				flights.add(new Flight(WSReturn, function));
				break;
			}
		}
		return flights;
	}

	/**
	 * Génère les maps sous le format: {"datevol","Map{idvol,flight}"}
	 * @param flightList
	 * @return la Map générée
	 */
	private Map<String, Map<String, Flight>> generateMap(List<Flight> flightList) {
		// création/ initialisation des Maps à retourner
		Map<String, Flight> yesterdayFlightMap = new LinkedHashMap<String, Flight>();
		Map<String, Flight> todayFlightMap = new LinkedHashMap<String, Flight>();
		Map<String, Flight> tomorrowFlightMap = new LinkedHashMap<String, Flight>();
		Map<String, Map<String, Flight>> retMap = new LinkedHashMap<String, Map<String, Flight>>();

		// association date <-> map selon jour
		checkDates();
		// The result always holds the three day keys, even when the list is null or empty, so
		// lookups for yesterday, today or tomorrow find an empty map instead of null.
		retMap.put(_yesterdayStringDate, yesterdayFlightMap);
		retMap.put(_todayStringDate, todayFlightMap);
		retMap.put(_tomorrowStringDate, tomorrowFlightMap);
		
		if (flightList == null)
			return retMap;

		String keyFlight;
		// construction des Maps
		for (Flight f : flightList) {
			keyFlight = f.getIDVol();
			// classement selon le jour du vol
			if (f.getDatevolIso().equals(_yesterdayStringDate)) {
				yesterdayFlightMap.put(keyFlight, f);
			} else if (f.getDatevolIso().equals(_todayStringDate)) {
				todayFlightMap.put(keyFlight,	f);
			} else if (f.getDatevolIso().equals(_tomorrowStringDate)) {
				tomorrowFlightMap.put(keyFlight,	f);
			}
		}
		
		return retMap;
	}
	
	/**
	 * Mise à jour des vols suivis:
	 * tri de la liste, enlève les vols passés, remplacement des vols par le même vol mis à jour à partir des nv departure/arrival flightMaps.
	 */
	private void refreshFollowedFlights() {
		if (_followedFlights == null) {
			return;
		}
		
		// date limite de conservation des vols non retrouvés
		Date yesterday = DateUtils.getDate(1);
		
		List<Flight> newFollowedFlights = new ArrayList<Flight>(_followedFlights.size()); // liste resultat
		
		for (Flight oldFlight : _followedFlights) {
			Flight newFlight = findUpdatedFollowedFlight(oldFlight, _departureFlightMap, _arrivalFlightMap);
			if (newFlight != null) { // le flight a été mis à jour en trouvant son équivalent dans la liste d'entrée généré
				newFollowedFlights.add(newFlight);
				continue;
			} else {
			
				// vol non retrouvé : conservé uniquement si sa date est postérieure à la date limite
			    if (DateUtils.getDateFromString(oldFlight.getDatevolIso(), null).after(yesterday)) {
			            newFollowedFlights.add(oldFlight);
			    }
			}
		}
		
		// tri
		Collections.sort(newFollowedFlights);
		
		// mise à jour finale
		_followedFlights = newFollowedFlights;
	}

	/**
	 * Retrouve les données mises à jour du vol suivi en fonction du nouveau list de vol généré
	 */
	private Flight findUpdatedFollowedFlight(Flight followedFlight, Map<String, Map<String, Flight>> allDepartures, Map<String, Map<String, Flight>> allArrivals) {
		Map<String, Flight> flightsInSameWayAndDay = null; // Liste de vols arr./dep. du même jour
		// Any way other than ARRIVAL is looked up among departures. The flight is matched by date
		// key, then IDVol.
		if (followedFlight.getSens() == Flight.Way.ARRIVAL) { // selon le sens
			flightsInSameWayAndDay = allArrivals.get(followedFlight.getDatevolIso());
		} else {
			flightsInSameWayAndDay = allDepartures.get(followedFlight.getDatevolIso());
		}
	
		if (flightsInSameWayAndDay != null) { // si le jour existe
			return flightsInSameWayAndDay.get(followedFlight.getIDVol()); // on retourne le vol suivi mis à jour (ou null selon si existe ou non)
		}
		
		return null; // pas trouvé
	}
	
	/**
	 * Initialisation des "bornes"
	 */
	private void initDateStrings() {
		this._todayStringDate = DateUtils.getDateString(0);
		this._yesterdayStringDate = DateUtils.getDateString(-1);
		this._tomorrowStringDate = DateUtils.getDateString(1);
	}

	private void checkDates() {
		Date today = new Date();
		String todayLocal = _isoDateFormat.format(today);
		// All three bounds are recomputed together, so they always describe consecutive days.
		if (!todayLocal.equals(_todayStringDate)) // nouveau jour => on regénere les variables correspondantes
			initDateStrings();
	}
	
	/**
	 * Retrouve un vol à partir de son ID, de la date et du départ/arrivée
	 * @param flightID
	 * @param itemDate
	 * @param way : départ/arrivée
	 * @return Flight trouvé ou null
	 */
	public Flight findFlightWithId(String flightID, String itemDate, Flight.Way way) {
		Map<String, Flight> flightsMap = null;
		
		// récupère la liste des vols correspondant à la journée recherchée
		if (way == Flight.Way.ARRIVAL) {
			// itemDate must be a yyyyMMdd key for one of the three days kept by the last
			// successful fetch; any other date gives null.
			if (_arrivalFlightMap == null)
				return null;
			else
				flightsMap = _arrivalFlightMap.get(itemDate);
		} else {
			if (_departureFlightMap == null)
				return null;
			else
				flightsMap = _departureFlightMap.get(itemDate);
		}

		if (flightsMap == null) // jour non trouvé
			return null;
		
		// trouve le vol dans la map
		return flightsMap.get(flightID);
	}

	private SoapObject callFlightWS(String providerName, HashMap<String, Object> params) {
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		// Credentials are added to every call. This writes into the caller's map, and a null map
		// is replaced by a new one.
		params.put("ws_username", LOGIN);
		params.put("ws_password", PWD);
		
		return callWS("https://flights.example/webservices/execute/NUSOAP/ancaflights", NAMESPACE, SOAP_ACTION, providerName, params);
	}

	// ------- OBSERVER PATTERN -------
	
	/**
	 * Interface de listener d'un objet FlightsUpdate
	 * <br><br>
	 * la méthode onFlightsUpdated est appelée automatiquement par la classe sur laquelle est enregistrée le listener
	 * lors de chaque update de la liste des vols.
	 *
	 */
	public interface FlightsUpdateListener {
		
		/**
		 * Méthode apellée par la classe observée
		 * @param sender le FlightDAO dont les vols ont été mis à jour
		 */
		public void onFlightsUpdated(FlightDAO sender);
	}
	
	/**
	 * Ajoute un nouveau listener
	 * @param listener ne doit pas être null
	 */
	public void addFlightsUpdateListener(FlightsUpdateListener listener) {
		if (listener == null)
			throw new NullPointerException("listener == null");
		
		synchronized (this) {
			// Registering the same listener again has no effect.
			if (!_flightUpdateListeners.contains(listener))
				_flightUpdateListeners.add(listener);
		}
	}
	
	/**
	 * Efface le listener
	 * @param listener
	 */
	public synchronized void deleteFlightsUpdateListener(FlightsUpdateListener listener) {
		_flightUpdateListeners.remove(listener);
	}
	
	/**
	 * Notification des listeners
	 */
	private void notifyFlightsUpdateListeners() {
		synchronized (this) {
			synchronized (this) {
				// Listeners run while the lock on this DAO is held. A listener must not add or
				// remove listeners from inside onFlightsUpdated, since the list is being iterated.
				for (FlightsUpdateListener flightUpdateListener: _flightUpdateListeners) {
					flightUpdateListener.onFlightsUpdated(this); // appels des méthodes handler des listeners
				}
			}
		}
	}
	
	// ------- ACCESSORS -------

	public Map<String, Map<String, Flight>> getDepartureFlightMap() {
		return _departureFlightMap;
	}
	
	public Map<String, Map<String, Flight>> getArrivalFlightMap() {
		return _arrivalFlightMap;
	}

	public Map<String, Flight> getTomorrowDepartureFlightMap() {
		// This and the other day accessors return null if the cached date keys no longer match the
		// maps, for example after checkDates moved to a new day without a fetch.
		return _departureFlightMap.get(_tomorrowStringDate);
	}
	
	public Map<String, Flight> getTomorrowArrivalFlightMap() {
		return _arrivalFlightMap.get(_tomorrowStringDate);
	}

	public Map<String, Flight> getYesterdayDepartureFlightMap() {
		return _departureFlightMap.get(_yesterdayStringDate);
	}
	
	public Map<String, Flight> getYesterdayArrivalFlightMap() {
		return _arrivalFlightMap.get(_yesterdayStringDate);
	}
	
	/**
	 * @return la liste des vols suivis
	 */
	public List<Flight> getFollowedFlights() {
		return _followedFlights;
	}

	/**
	 * Accessor avec ajout du listener
	 * @param followedFlights
	 * @param listener
	 */
	public void setFollowedFlights(List<Flight> followedFlights, FlightsUpdateListener listener) {
		_followedFlights = followedFlights;
		// The listener must not be null: addFlightsUpdateListener throws, though the list has
		// already been replaced by then.
		addFlightsUpdateListener(listener); // ajout du listener
	}

	public long getFlightsFetchStamp() {
		return _flightsFetchStamp;
	}

	public String getTodayStringDate() {
		return _todayStringDate;
	}

	public String getYesterdayStringDate() {
		return _yesterdayStringDate;
	}

	public String getTomorrowStringDate() {
		return _tomorrowStringDate;
	}

	/**
	 * Transporteur de vol
	 * @return le vol
	 */
	public Flight getSelectedPlannedFlight() {
		return _plannedFlight;
	}
	
	public void setSelectedPlannedFlight(Flight pf) {
		_plannedFlight = pf;
	}
}
