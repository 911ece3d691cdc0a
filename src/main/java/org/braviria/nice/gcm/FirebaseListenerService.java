/*
 * Receives Firebase push messages and turns each direct one into a system notification that opens
 * NiceAirportActivity. onMessageReceived drops topic messages and passes the data map to
 * processMessage. processMessage parses the JSON in the extra field and picks one case by the
 * first key it finds: in-app URL, flight, news node or crisis type. Each case puts its own extras
 * on the launch intent and chooses a notification id and title. sendNotification then posts the
 * message text under that id through one shared channel.
 */
package org.braviria.nice.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.braviria.nice.R;
import org.braviria.nice.activity.NiceAirportActivity;
import org.braviria.nice.data.Flight;
import org.braviria.nice.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service used to receive push notifications.
 * Processes notification messages and displays them via notification.
 */
public class FirebaseListenerService extends FirebaseMessagingService
{

    /**
     * Keys read from the data map (message, extra) and from the JSON object carried in extra (all
     * the others).
     */
    private static final String FIELD_MESSAGE = "message";
    private static final String FIELD_EXTRA = "extra";
    private static final String FIELD_URL = "inappurl";
    private static final String FIELD_FLIGHT_ID = "id_vol";
    private static final String FIELD_FLIGHT_DATE = "HP";
    private static final String FIELD_FLIGHT_WAY = "sens";
    private static final String FIELD_NID = "NodeID";
    private static final String FIELD_TYPE = "type";
    private static final String TAG = "GCMListenerService";

    /**
     * Extra names put on the launch intent; FROM_NOTIF is set to true on every intent built here,
     * and URL reuses the payload key string.
     */
    public static final String FROM_NOTIF = "Notif";
    public static final String URL = "inappurl";
    public static final String FLIGHT_ID = "FlightID";
    public static final String FLIGHT_DATE = "FlightDate";
    public static final String FLIGHT_WAY = "FlightWay";
    public static final String NEWS_NID = "NewsNID";
    public static final String CRISIS_PUSH = "CrisisPush";

    /**
     * News pushes keep id 1 and crisis pushes use 2, so a new one replaces the previous one of
     * that kind; URL and flight pushes derive their ids from hashes instead.
     */
    public static final int NEWS_NOTIFICATION_ID = 1;
    public static final int CRISIS_NOTIFICATION_ID = 2;

    @Override
    public void onMessageReceived(RemoteMessage message)
    {

        String from = message.getFrom();

        Map<String, String> data = message.getData();

        Log.d(TAG, "message received");

        // Topic messages are ignored, only direct messages are processed
        if (!from.startsWith("/topics/"))
        {
            processMessage(data);
        }
    }

    private void processMessage(Map<String, String> data)
    {
        // Get message infos
        String msg = data.get(FIELD_MESSAGE);
        // A null result means a missing or unparsable extra, and such a message shows nothing.
        JSONObject msgData = StringUtils.parseToJSONObject(data.get(FIELD_EXTRA));

        // If data is null : abort.
        if (msgData == null)
        {
            Log.d(TAG, "process message : data was null");
            return;
        }

        Intent intent = new Intent(this, NiceAirportActivity.class);
        intent.putExtra(FROM_NOTIF, true);

        // The default id 1 is kept only by the news branch. The id is also the PendingIntent
        // request code, so distinct ids keep distinct pending intents.
        int idNotif = NEWS_NOTIFICATION_ID;
        String notifTitle = null;

        if (msgData.has(FIELD_URL))
        {
            // Set the URL to load
            try
            {
                intent.putExtra(URL, msgData.getString(FIELD_URL));
                if (msgData.has(FIELD_FLIGHT_ID))
                {
                    // Two pushes with the same URL and flight id hash to the same id and replace
                    // each other, while a URL without a flight id uses 0.
                    idNotif = (msgData.getString(FIELD_URL) + msgData.getString(FIELD_FLIGHT_ID)).hashCode();
                }
                else
                {
                    idNotif = 0;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return;
            }
            notifTitle = getResources().getString(R.string.app_name);
        }
        else if (msgData.has(FIELD_FLIGHT_ID))
        {
            // Build intent to flight details
            String flightIdentifier;
            long HPTimestamp;
            String sens;
            try
            {
                flightIdentifier = msgData.getString(FIELD_FLIGHT_ID).trim();
                // HP holds seconds, and multiplying by 1000 gives the milliseconds Date expects. A
                // missing key or non-numeric text lands in the catch and drops the message.
                HPTimestamp = Long.valueOf(msgData.getString(FIELD_FLIGHT_DATE)) * 1000L;
                sens = msgData.getString(FIELD_FLIGHT_WAY);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return;
            }

            Date date = new Date(HPTimestamp);
            // The yyyyMMdd day is computed in the device's default time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");

            String formattedDate = simpleDateFormat.format(date);

            intent.putExtra(FLIGHT_ID, flightIdentifier);
            intent.putExtra(FLIGHT_DATE, formattedDate);
            // Only the exact value "A" means arrival; any other value, including "a", is treated
            // as departure.
            if (sens.equals("A"))
            {
                intent.putExtra(FLIGHT_WAY, Flight.Way.ARRIVAL);
            }
            else
            {
                intent.putExtra(FLIGHT_WAY, Flight.Way.DEPARTURE);
            }

            // The same flight on the same day gives the same id, so a later update replaces the
            // earlier notification instead of stacking.
            idNotif = (flightIdentifier + formattedDate).hashCode();
            notifTitle = getResources().getString(R.string.app_name);
        }
        else if (msgData.has(FIELD_NID))
        {
            int nodeID = -1;
            try
            {
                // If NodeID cannot be read as a JSON string, -1 is passed on as the node id.
                nodeID = Integer.valueOf(msgData.getString(FIELD_NID));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            intent.putExtra(NEWS_NID, nodeID);
            notifTitle = getResources().getString(R.string.push_news_title);
        }
        else if (msgData.has(FIELD_TYPE))
        {
            // All crisis pushes share id 2, so only the latest one stays visible.
            intent.putExtra(CRISIS_PUSH, true);
            idNotif = CRISIS_NOTIFICATION_ID;
            notifTitle = getResources().getString(R.string.push_crisis_title);
        }
        else
        {
            // An extra with none of the known keys is still shown, with id 0 and a null title.
            idNotif = 0;
        }

        PendingIntent pendingIntent;
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing pending intent with the same
        // request code, so a reused id opens with the newest data.
        pendingIntent = PendingIntent.getActivity(this, idNotif, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        sendNotification(idNotif, notifTitle, msg, pendingIntent);
    }

    /**
     * All notifications share one channel named after the app. Creating a channel that already
     * exists does not reset the importance, lights or vibration the user may have changed.
     */
    private void sendNotification(int id, String title, String message, PendingIntent intent)
    {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        String channelID = "push";
        String channelName = this.getString(R.string.app_name);
        String channelDescription = this.getString(R.string.app_name);
        int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, channelImportance);
        notificationChannel.setDescription(channelDescription);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.enableVibration(true);
        // Durations in milliseconds alternate between off and on, starting with a 100 ms wait.
        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        nm.createNotificationChannel(notificationChannel);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder bld = new NotificationCompat.Builder(this, channelID)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(intent)
                .setChannelId(channelID);

        // Posting with an id that is already shown updates that notification in place.
        nm.notify(id, bld.build());
    }
}
