// Part of the stand-in for the airport's servers (see StandInServer): the push backend. Keeps the
// device registrations, followed flights and notification switches in memory, and answers
// "ok" (registration) or {"code":1} / {"code":0,"error":...} as the app reads them. Like the real
// backend it knows only the devices registered with it: calls for any other id are refused.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class PushBackend {

    /** FCM token to "deviceId os version language country model appId". */
    private final Map<String, String> devices = new ConcurrentHashMap<String, String>();
    /** "regId flightId daySeconds" to "scheduledSeconds status eveCode way". */
    private final Map<String, String> trackers = new ConcurrentHashMap<String, String>();
    /** "regId type" to "1" or "0". */
    private final Map<String, String> switches = new ConcurrentHashMap<String, String>();
    private final Map<String, Boolean> debugDevices = new ConcurrentHashMap<String, Boolean>();

    /** register/1/deviceId/token/android/version/language/country/model/appId */
    StandInServer.Answer register(String[] p) {
        if (p.length != 10 || !p[0].equals("register") || !p[4].equals("android") || p[3].isEmpty()) {
            return StandInServer.Answer.text(400, "error: register/1/<device>/<token>/android/<version>/<language>/<country>/<model>/<app>");
        }
        devices.put(p[3], p[2] + " android " + p[5] + " " + p[6] + " " + p[7] + " " + p[8] + " " + p[9]);
        return StandInServer.Answer.text(200, "ok");
    }

    /** The registration of an FCM token ("deviceId android version language country model appId"), or null. */
    String device(String token) {
        return devices.get(token);
    }

    /** The switch ("1" or "0") a device set for a notification type (notifFlight, notifComm), or null. */
    String notifSwitch(String regId, String type) {
        return switches.get(regId + " " + type);
    }

    /** flightTracker, deleteFlightTracker, setStatusNotificationByType, debugFlightTracker */
    StandInServer.Answer call(String[] p) {
        switch (p[0]) {
            case "flightTracker":
                // regId/flightId/daySeconds/scheduledSeconds/status/eveCode/A|D
                if (p.length != 8 || !isNumber(p[3]) || !isNumber(p[4]) || !(p[7].equals("A") || p[7].equals("D"))) {
                    return refused("flightTracker/<regId>/<flight>/<day s>/<scheduled s>/<status>/<eve>/<A|D>");
                }
                return forDevice(p[1], () -> trackers.put(p[1] + " " + p[2] + " " + p[3], p[4] + " " + p[5] + " " + p[6] + " " + p[7]));
            case "deleteFlightTracker":
                // regId/flightId/daySeconds
                if (p.length != 4 || !isNumber(p[3])) {
                    return refused("deleteFlightTracker/<regId>/<flight>/<day s>");
                }
                return forDevice(p[1], () -> trackers.remove(p[1] + " " + p[2] + " " + p[3]));
            case "setStatusNotificationByType":
                // notifFlight|notifComm/regId/1|0
                if (p.length != 4 || !(p[1].equals("notifFlight") || p[1].equals("notifComm"))
                        || !(p[3].equals("1") || p[3].equals("0"))) {
                    return refused("setStatusNotificationByType/<notifFlight|notifComm>/<regId>/<1|0>");
                }
                return forDevice(p[2], () -> switches.put(p[2] + " " + p[1], p[3]));
            case "debugFlightTracker":
                if (p.length != 2 || p[1].isEmpty()) {
                    return refused("debugFlightTracker/<regId>");
                }
                return forDevice(p[1], () -> debugDevices.put(p[1], true));
            default:
                return StandInServer.Answer.json(404, "{\"code\":0,\"error\":\"unknown service\"}");
        }
    }

    /** Makes the change for a device registered through mobilePush/register; refuses any other id. */
    private StandInServer.Answer forDevice(String regId, Runnable change) {
        if (!devices.containsKey(regId)) {
            return StandInServer.Answer.json(200, "{\"code\":0,\"error\":\"unknown device " + regId + "\"}");
        }
        change.run();
        return ok();
    }

    private static boolean isNumber(String s) {
        return s.matches("-?\\d+");
    }

    private static StandInServer.Answer ok() {
        return StandInServer.Answer.json(200, "{\"code\":1}");
    }

    private static StandInServer.Answer refused(String usage) {
        return StandInServer.Answer.json(200, "{\"code\":0,\"error\":\"expected " + usage + "\"}");
    }
}
