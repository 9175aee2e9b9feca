/*
 * sendRequest builds the JSON and sends it at once when the link is open. Otherwise it queues the
 * request and opens a connection when there is none or the last one closed. onOpen flushes the
 * queue in the order the requests were made. Each reply is parsed on the socket's thread, then
 * posted to the main looper and routed by its module to that module's respHandler. The given url
 * only decides, through mapUrl, that a WebSocket address is meant, and it names the link in logs.
 */
package in.mellavo.guessup_emoji;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The link to the game server at the given address: a WebSocket that sends each request as
 * {"module", "action", "data": {...}} and hands each reply {"module", "action", "success",
 * "data": {...}} to its module's handler on the main thread. Requests wait until the link is open;
 * a request made while the link is closed connects again.
 */
public class Controller {
    private final String url;
    /**
     * Holds requests in order until the link opens; it is guarded by the instance lock, since both
     * sendRequest and sendQueued are synchronized.
     */
    private final ArrayList<String> queue = new ArrayList<String>();
    private WebSocketClient socket = null;

    public Controller(String url) {
        this.url = url;
    }

    /**
     * Where an address the code names is reached: the setting "guessup.server" (host:port, default
     * 127.0.0.1:10002) takes every WebSocket to ws://host:port/ws and every file to
     * http://host:(port+1) with the named address's path.
     */
    public static String mapUrl(String address) {
        String server = System.getProperty("guessup.server", "127.0.0.1:10002");
        if (address.startsWith("ws")) {
            return "ws://" + server + "/ws";
        }
        int colon = server.lastIndexOf(':');
        URI uri = URI.create(address);
        return "http://" + server.substring(0, colon) + ":" + (Integer.parseInt(server.substring(colon + 1)) + 1)
                + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }

    public synchronized void sendRequest(String module, String action, HashMap<String, String> map) {
        try {
            String request = new JSONObject().put("module", module).put("action", action)
                    .put("data", new JSONObject(map)).toString();
            // A socket that is still connecting is neither open nor closed, so the request only
            // queues and no second connection is started.
            if (socket != null && socket.isOpen()) {
                socket.send(request);
                return;
            }
            queue.add(request);
            // A fresh client is built for each connection, because a closed java_websocket client
            // is not connected again.
            if (socket == null || socket.isClosed()) {
                connect();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the request exactly as sendRequest does.
     */
    public void checkAndSendRequest(String module, String action, HashMap<String, String> map) {
        sendRequest(module, action, map);
    }

    private void connect() {
        socket = new WebSocketClient(URI.create(mapUrl(url))) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                sendQueued();
            }

            @Override
            public void onMessage(String message) {
                dispatch(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {
                Log.i("guessup_emoji", "Server link " + url + ": " + e);
            }
        };
        // Daemon threads, so the socket's thread does not keep the process alive by itself.
        socket.setDaemon(true);
        socket.connect();
    }

    /**
     * Synchronized together with sendRequest, so no request can be queued between the loop and
     * clear() and then lost.
     */
    private synchronized void sendQueued() {
        for (String request : queue) {
            socket.send(request);
        }
        queue.clear();
    }

    /**
     * A missing "success" reads as false and a missing "data" as an empty object. A reply without
     * a module or action is logged and dropped.
     */
    private static void dispatch(String message) {
        try {
            JSONObject reply = new JSONObject(message);
            final String module = reply.getString("module");
            final String action = reply.getString("action");
            final boolean success = reply.optBoolean("success");
            final JSONObject data = reply.has("data") ? reply.getJSONObject("data") : new JSONObject();
            // The handlers run on the main thread, because they may touch screens.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handle(module, action, data, success);
                }
            });
        } catch (JSONException e) {
            Log.i("guessup_emoji", "Unreadable reply from server: " + message);
        }
    }

    private static void handle(String module, String action, JSONObject data, boolean success) {
        try {
            if (module.equals("runtime")) {
                Runtime.respHandler(action, data, success);
            } else if (module.equals("exp")) {
                ExperimentManager.respHandler(action, data, success);
            } else if (module.equals("lb")) {
                LeaderBoard.respHandler(action, data, success);
            } else if (module.equals("user")) {
                User.respHandler(action, data, success);
            } else if (module.equals("track")) {
                Track.respHandler(action, data, success);
            } else if (module.equals("ts")) {
                // "ts" ignores the action and reads the integers "type" and "serverTime".
                // Game.showGrant then redraws the puzzle if it is the screen in front.
                TimeSensitive.handleResponse(data.getInt("type"), data.getInt("serverTime"));
                Game.showGrant();
            } else if (module.equals("game")) {
                Game.respHandler(action, data, success);
            } else if (module.equals("friends")) {
                Friends.respHandler(action, data, success);
            } else {
                Log.i("guessup_emoji", "No handler for module " + module + ", action " + action);
            }
        } catch (Exception e) {
            // An exception in any handler is printed here, so one bad reply does not stop later
            // ones.
            e.printStackTrace();
        }
    }
}
