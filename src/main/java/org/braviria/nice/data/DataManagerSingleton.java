/*
 * Holds the app's data access objects and coordinates the startup data load. initData creates the
 * DAOs and starts the flight fetch, then fetchTokenAndInit gets an auth token on a background
 * task. Once the token arrives, it starts the pubs, tutorial, news, shop and address loads with
 * this object as their listener. Each completion ORs a bit into initState and notifies the
 * listeners registered for that bit through addInitListener, using the task name TASK_INIT
 * followed by the bit value. The listener given to initData receives the flight, tutorial and
 * first pubs results directly.
 */
package org.braviria.nice.data;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.data.dao.AddressDAO;
import org.braviria.nice.data.dao.ArticleDAO;
import org.braviria.nice.data.dao.AuthTokenDAO;
import org.braviria.nice.data.dao.DealDAO;
import org.braviria.nice.data.dao.FlightDAO;
import org.braviria.nice.data.dao.NewsDAO;
import org.braviria.nice.data.dao.ParkingDAO;
import org.braviria.nice.data.dao.PubDAO;
import org.braviria.nice.data.dao.ShopDAO;
import org.braviria.nice.listener.WSCallTaskListener;

public class DataManagerSingleton implements WSCallTaskListener {

	private static final String TAG = "DataManagerSingleton";

	/**
	 * Equals 2+4+8+16+32, meaning all five flags below are set; compare it with getInitState().
	 */
	public static final int INIT_DONE = 62;
	public static final int NOT_INIT = 0;
	public static final int DID_INIT_PUBS = 2;
	public static final int DID_INIT_TUTO = 4;
	public static final int DID_INIT_NEWS = 8;
	public static final int DID_INIT_ADDRESSES = 16;
	public static final int DID_INIT_SHOPS = 32;

	public static final String SERVER_URL = "https://mobile.app-backend.example/";
	public static final String CONTENT_URL = SERVER_URL + "api/ezp/v1/";
	public static final String TASK_INIT = "fetchTokenAndInit";

	public static final String PARAM_FLIGHT_BUTTON = "FlightButton";

	public static final String PARAM_CONTENT_BUTTON = "ContentButton";

	public static final String PARAM_RESOURCE = "Resource";

	public static final String PARAM_TOKEN = "Token";

	/**
	 * Pairs of a single init flag and the listener waiting for it; each entry fires once and is
	 * then removed.
	 */
	private List<Pair<Integer, WSCallTaskListener>> initListeners;
	private WSCallTaskListener firstInitListener;

	/**
	 * Held weakly so the singleton does not keep an Activity alive; get() returns null once the
	 * context has been collected.
	 */
	private WeakReference<Context> context;
	private String token;
	private FlightDAO flightDAO;
	private AsyncTask<?, ?, ?> currentWSCall;
	private PubDAO pubsDAO;
	private ShopDAO shopDAO;
	private NewsDAO newsDAO;
	private DealDAO dealDAO;
	private ArticleDAO articleDAO;
	private ParkingDAO parkingDAO;
	private AddressDAO addressDAO;

	/**
	 * Volatile because it is written from task callbacks and read by getInitState from other
	 * callers.
	 */
	private volatile int initState = NOT_INIT;

	private int initPubTryCount = 0;

	private boolean firstLaunch;

	/**
	 * 2 × 60 × 60 × 1000 = 7,200,000 ms.
	 */
	public final static long REST_CACHE_DELAY = 2 * 60 * 60 * 1000l; // 2h

	/**
	 * The instance is created when getInstance first touches this holder class, relying on JVM
	 * class initialization.
	 */
	private static class SingletonHolder {
		private final static DataManagerSingleton instance = new DataManagerSingleton();
	}

	private DataManagerSingleton() {
	}

	public static DataManagerSingleton getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * The context must be set first, because connectivityTest inside fetchTokenAndInit reads it.
	 * The DAOs must exist before the token task completes, since onTokenReceived uses them.
	 */
	public boolean initData(WSCallTaskListener _listener, Context context, boolean firstLaunch) {
		setContext(context);

		this.firstLaunch = firstLaunch;
		this.firstInitListener = _listener;

		flightDAO = new FlightDAO();
		flightDAO.fetchFlightsAsync(_listener, context.getResources().getString(R.string.language));
		flightDAO.fetchAirlineLogosAsync(null);

		pubsDAO = new PubDAO(context);
		shopDAO = new ShopDAO(context);
		newsDAO = new NewsDAO(context);
		dealDAO = new DealDAO(context);
		articleDAO = new ArticleDAO(context);
		parkingDAO = new ParkingDAO(context);
		addressDAO = new AddressDAO(context);

		return fetchTokenAndInit();
	}

	public Context getContext() {
		return context.get();
	}

	public void setContext(Context context) {
		this.context = new WeakReference<Context>(context);
	}

	/**
	 * Returns false only when there is no network. Otherwise it returns true as soon as the task
	 * starts, so a token that never arrives just leaves the data loads unstarted.
	 */
	public boolean fetchTokenAndInit() {
		// Si la connexion est suffisante, on essaye de récuperer un token, et en cas de succes,
		// on lance les initialisations
		if (!connectivityTest()) {
			return false;
		} else {

			currentWSCall = DataManagerSingleton.startMyTask(new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					// The empty for loop below calls AuthTokenDAO.getToken up to five times,
					// stopping at the first non-null token. A token kept from an earlier call
					// skips every fetch.
					Log.d(TAG, "Recuperation d'un token.");
					// Recuperation du token
					// - 5 essais si le token est null

					for (int i = 0;
							token == null && i < 5;
							token = AuthTokenDAO.getToken(), i++
							);

					Log.d(TAG, "Token received : " + (token != null));

					if (token != null) {
						return true;
					}
					return false;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// onPostExecute runs on the main thread, so the data loads start from there.
					if (result) {
						onTokenReceived();
					}
				};

			});

			return true;
		}
	}

	private void onTokenReceived() {
		// 7 sets the low three bits; the pubs callback returns a Pair of masks that is handled
		// below.
		pubsDAO.initPubs(7, this);

		// Tutorial articles are requested here only on first launch.
		if (firstLaunch) {
			articleDAO.initArticles("TUTO", this);
		}

		// Both news calls feed the same DID_INIT_NEWS flag, and listeners for it are notified on
		// the first report that passes its null check.
		newsDAO.fetchCrisisInfo(this);
		newsDAO.initNews(this);
		shopDAO.initShops(this);
		addressDAO.initAddresses(this);
	}

	@Override
	public void onWSCallCompleted(Object data, String taskName) {
		if (data instanceof Boolean) {
			boolean status = ((Boolean) data);

			// Any failed Boolean result shows the server error toast, whatever the task.
			if (!status) {
				Toast.makeText(getContext(), getContext().getResources().getString(R.string.server_error),
						Toast.LENGTH_LONG).show();
			}

			if (taskName.equals("FETCH_CRISIS")) {
				if (newsDAO.getNewsList() != null) {
					Log.d(TAG, "News init");
					initState |= DID_INIT_NEWS;
					notifyInitListener(DID_INIT_NEWS, status);
				}
			} else if (taskName.equals("Update")) {
				if (newsDAO.getCrisisInfo() != null) {
					Log.d(TAG, "News init");
					initState |= DID_INIT_NEWS;
					notifyInitListener(DID_INIT_NEWS, status);
				}
			} else if (taskName.equals("initAddresses")) {
				Log.d(TAG, "Adresses init");
				initState |= DID_INIT_ADDRESSES;
				notifyInitListener(DID_INIT_ADDRESSES, status);
			} else if (taskName.equals("initArticles")) {
				Log.d(TAG, "Tuto init");
				initState |= DID_INIT_TUTO;

				// The tutorial result skips notifyInitListener; only firstInitListener hears it,
				// as "fetchTokenAndInit4".
				if (firstInitListener != null) {
					firstInitListener.onWSCallCompleted(data, TASK_INIT + DID_INIT_TUTO);
				}
			} else if (taskName.equals("initShops")) {
				Log.d(TAG, "Shops init");
				initState |= DID_INIT_SHOPS;
				// Deals are linked to shops only after the shops have loaded.
				dealDAO.setShopsForDeals(shopDAO.getShopsByDealOid());
				notifyInitListener(DID_INIT_SHOPS, status);
			}

		} else {
			if (taskName.equals("initPubs")) {
				Log.d(TAG, "Pubs init");
				// The pubs load reports a Pair of integer masks, not a Boolean, which is why it is
				// handled in this branch.
				if (data instanceof Pair) {
					@SuppressWarnings("unchecked")
					Pair<Integer, Integer> pair = (Pair<Integer, Integer>) data;

					// Bit 1 of the second mask tells firstInitListener whether the first pub item
					// succeeded, if bit 1 was part of the first mask.
					if (firstInitListener != null && (pair.first & 1) != 0) {
						firstInitListener.onWSCallCompleted((pair.second & 1) != 0, TASK_INIT + DID_INIT_PUBS);
					}

					// When the masks differ, their XOR is requested again; for example, first 7
					// and second 5 retries with 2.
					if (!pair.first.equals(pair.second)) {
						// Post-increment lets the counts 0, 1 and 2 retry, so after three retries
						// the next mismatch marks pubs done with a false status. The count is one
						// field shared by all retries.
						if (initPubTryCount++ < 3) {
							pubsDAO.initPubs(pair.first ^ pair.second, this);
						} else {
							initState |= DID_INIT_PUBS;
							notifyInitListener(DID_INIT_PUBS, false);
						}
					} else {
						initState |= DID_INIT_PUBS;
						notifyInitListener(DID_INIT_PUBS, true);
					}
				}
			}
		}
	}

	/**
	 * The parameter shadows the field; it is the single flag being reported. Matching entries are
	 * called and removed through the iterator, while entries for other flags stay. Listeners added
	 * after a flag has fired are not called by this method.
	 */
	private void notifyInitListener(int initState, boolean status) {
		if (initListeners != null) {
			Iterator<Pair<Integer, WSCallTaskListener>> iter = initListeners.iterator();

			while (iter.hasNext()) {
				Pair<Integer, WSCallTaskListener> pair = iter.next();

				if (pair.first.intValue() == initState) {
					pair.second.onWSCallCompleted(status, TASK_INIT + pair.first);
					iter.remove();
				}
			}
		}
	}

	public boolean connectivityTest() {
		Context context = this.getContext();
		ConnectivityManager connectivityManager = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			return true;
		} else {
			Log.d(TAG, "Probleme de connexion.");
			// The toast is shown only on the main thread; calls from other threads just log and
			// return false.
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				Toast.makeText(context, context.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
			}
			return false;
		}
	}

	public String getToken() {
		return token;
	}

	public PubDAO getPubsDAO() {
		return pubsDAO;
	}

	public ShopDAO getShopDAO() {
		return shopDAO;
	}

	public NewsDAO getNewsDAO() {
		return newsDAO;
	}

	public DealDAO getDealDAO() {
		return dealDAO;
	}

	public ArticleDAO getArticleDAO() {
		return articleDAO;
	}

	public ParkingDAO getParkingDAO() {
		return parkingDAO;
	}

	public AddressDAO getAddressDAO() {
		return addressDAO;
	}

	public int getInitState() {
		return initState;
	}

	public FlightDAO getFlightDAO() {
		return flightDAO;
	}

	/**
	 * Duplicate registrations are kept, and each is called once when its flag is reported.
	 */
	public void addInitListener(WSCallTaskListener listener, int initState) {
		if (initListeners == null) {
			initListeners = new ArrayList<Pair<Integer, WSCallTaskListener>>();
		}

		initListeners.add(new Pair<Integer, WSCallTaskListener>(initState, listener));
	}

	/** Compatibility for all api versions for AsyncTask **/
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static <T, U, V> AsyncTask<T, U, V> startMyTask(AsyncTask<T, U, V> asyncTask, T... params) {
		// From Honeycomb on, the thread-pool executor lets tasks run in parallel instead of on the
		// default serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			return asyncTask.execute(params);
		}
	}
}
