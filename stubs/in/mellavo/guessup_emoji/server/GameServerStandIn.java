// Stand-in for the game's own server, which no registry serves: a plain stand-in that lets the
// game run. A WebSocket server on loopback answers the requests Controller sends (JSON
// {"module","action","data"}; replies {"module","action","success","data"}) from players kept in
// memory (the Facebook stand-in's friends who play among them), and an HTTP server on the next
// port serves a solid colour square for any image asked.
package in.mellavo.guessup_emoji.server;

import com.sun.net.httpserver.HttpServer;

import in.mellavo.guessup_emoji.Constants;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps every player in one static map, shared by the WebSocket server's thread and by the public
 * calls newPlayer and queueGrant; those entry points, like start, stop and answer, are
 * synchronized on the class. Each message goes through answer, which takes an unknown non-empty
 * refId as a new player, records the sender's connection and level, and replies under the same
 * module and action, except that getRuntime and getExp reply as "sync". After replying, answer
 * calls passOn to push that player's queued grants and any referral coins. start returns only once
 * the WebSocket server reports started, and a second call returns the port already in use.
 */
public class GameServerStandIn {
    // The runtime settings Runtime.respHandler reads, the spin wheel's as a JSON string.
    private static final String RUNTIME = "{'AskFriends':1,'RateUs':1,'ChartBoostAds':0,'WLenNoHint':3,'WLenOneHint':6,"
            + "'HintLvlLimit':8,'HintPulseAfter':15,'AskPulseAfter':25,'SpinAskInterval':360,'FriendBeatenPopup':true}";
    private static final String WHEEL = "{'fortuneCookie':0.1,'freeHint':0.2,'lotsLove':0.1,'freeSpin':0.2,'freeCoin':0.4,"
            + "'expose1':0.3,'expose2':0.2,'solve':0.2,'remove':0.3,'free5':0.4,'free10':0.3,'free15':0.2,'free20':0.05,"
            + "'free25':0.05,'spinWheelInterval':720,'free1':0,'free2':0,'free3':0,'free4':0,'active':1}";
    // Experiment name, then its variants (equal weights); every experiment is at version 1.
    private static final String[][] EXPERIMENTS = {
            {"spinner_bet", "control", "bet_on"},
            {"flexi_pricing", "control", "flexi"},
            {"pricing_bigpack", "control", "pricing_bigpack_on"},
            {"invitometer", "control", "invitometer_on"},
            {"OfferWall", "control", "offerwall_on"},
            {"whatsapp_premium", "control", "premium_1", "premium_2", "premium_3"},
            {"admob_fullscreen", "control", "fullscreen_option_1", "fullscreen_option_2", "fullscreen_option_3"},
            {"spinner", "Spinner_Off", "Spinner_On"},
            {"sender_image_notif", "control", "sender_image_notif_on"},
            {"lapser_image_notif", "control", "lapser_image_notif_on"},
            {"social_notif", "control", "social_notif_on"}};

    // The Facebook stand-in's friends who play (stubs/com/facebook/graph.json): Facebook id, then
    // the refId and level of the player the server knows them as.
    private static final String FB_PLAYERS = "{'100002':['FRASHA',3],'100003':['FRBENC',7],'100004':['FRCARL',12]}";

    /** A player: what the server keeps and what it still has to tell the player. */
    private static class Player {
        int level = 1;
        String usedCode = "";
        int refCount = 0;
        int newFriends = 0;
        int newCash = 0;
        JSONArray experiments = new JSONArray();
        final ArrayList<Integer> grants = new ArrayList<Integer>();
        WebSocket conn = null;
    }

    private static WebSocketServer server = null;
    private static HttpServer http = null;
    private static final HashMap<String, Player> players = new HashMap<String, Player>();
    /** The tracking counters received, in order. */
    public static final List<JSONObject> tracked = new ArrayList<JSONObject>();

    /** Starts both servers (WebSocket on port, HTTP on port+1; 0 picks a free pair) unless running; returns port. */
    public static synchronized int start(int port) throws Exception {
        if (server != null) {
            return server.getPort();
        }
        if (port == 0) {
            port = freePortPair();
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port + 1), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String type = path.endsWith(".jpg") ? "jpg" : path.endsWith(".png") || path.endsWith("/picture") ? "png" : null;
            if (type == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = square(path, type);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        http.start();
        final CountDownLatch started = new CountDownLatch(1);
        server = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)) {
            @Override
            public void onStart() {
                started.countDown();
            }

            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onError(WebSocket conn, Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                answer(conn, message);
            }
        };
        server.setReuseAddr(true);
        server.setDaemon(true);
        server.start();
        started.await();
        return port;
    }

    public static synchronized void stop() throws InterruptedException {
        if (server != null) {
            server.stop(1000);
            http.stop(0);
            server = null;
        }
    }

    private static int freePortPair() throws IOException {
        while (true) {
            try (ServerSocket first = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                    ServerSocket next = new ServerSocket(first.getLocalPort() + 1, 50, InetAddress.getLoopbackAddress())) {
                return first.getLocalPort();
            } catch (IOException e) {
                // the next port is taken: try another pair
            }
        }
    }

    /** A 64-pixel square whose colour follows the path. */
    private static byte[] square(String path, String type) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, type, out);
        return out.toByteArray();
    }

    /** A new player, as registering makes one; returns the refId. */
    public static synchronized String newPlayer() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        String refId;
        do {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                code.append(chars.charAt((int) (Math.random() * chars.length())));
            }
            refId = code.toString();
        } while (players.containsKey(refId));
        players.put(refId, new Player());
        return refId;
    }

    /** Holds a time-sensitive grant (TimeSensitive's type) for the player, sent when the player is next on line. */
    public static synchronized void queueGrant(String refId, int type) {
        Player player = players.get(refId);
        player.grants.add(type);
        passOn(player);
    }

    private static synchronized void answer(WebSocket conn, String message) {
        try {
            JSONObject request = new JSONObject(message);
            String module = request.getString("module");
            String action = request.getString("action");
            JSONObject data = request.optJSONObject("data");
            String refId = data.optString("refId");
            // A player the server does not know (its memory went with a restart) is taken as new.
            if (!refId.isEmpty() && !players.containsKey(refId)) {
                players.put(refId, new Player());
            }
            Player player = players.get(refId);
            if (player != null) {
                player.conn = conn;
                player.level = data.optInt("level", player.level);
            }
            JSONObject out = new JSONObject();
            boolean success = true;
            switch (module + "/" + action) {
                case "user/register":
                    refId = newPlayer();
                    player = players.get(refId);
                    player.conn = conn;
                    out.put("refId", refId);
                    break;
                case "runtime/getRuntime":
                    action = "sync";
                    out.put("runtime", new JSONObject(RUNTIME).put("SpinWheelProb", new JSONObject(WHEEL).toString()).toString());
                    break;
                case "exp/getExp":
                    action = "sync";
                    out.put("userExp", new JSONObject().put("RefId", refId)
                            .put("Experiment", player == null ? "[]" : player.experiments.toString()).toString());
                    out.put("exp", new JSONObject().put("ExperimentsArr", experimentList().toString()).toString());
                    break;
                case "exp/update":
                    if (player != null) {
                        player.experiments = new JSONArray(data.getString("expArr"));
                    }
                    break;
                case "lb/getFriendLevelBoard":
                    List<JSONObject> board = new ArrayList<JSONObject>();
                    for (String friend : data.optString("lbKeyInfo").split(",")) {
                        if (players.containsKey(friend)) {
                            board.add(new JSONObject().put("Member", friend).put("Score", players.get(friend).level));
                        }
                    }
                    // highest level first, as a leaderboard is read
                    board.sort((a, b) -> b.optInt("Score") - a.optInt("Score"));
                    out.put("friendLevelBoard", new JSONArray(board).toString());
                    break;
                case "friends/getRefIds":
                    // the players among the given Facebook ids: {"refIds": {fbid: refId}}
                    JSONObject fbPlayers = new JSONObject(FB_PLAYERS);
                    JSONObject refIds = new JSONObject();
                    for (String fbid : data.optString("fbIds").split(",")) {
                        JSONArray known = fbPlayers.optJSONArray(fbid);
                        if (known != null) {
                            if (!players.containsKey(known.getString(0))) {
                                players.put(known.getString(0), new Player());
                                players.get(known.getString(0)).level = known.getInt(1);
                            }
                            refIds.put(fbid, known.getString(0));
                        }
                    }
                    out.put("refIds", refIds);
                    break;
                case "game/useRefCode":
                    success = useRefCode(refId, player, data.optString("referrer"), out);
                    break;
                case "track/sync":
                    JSONArray counters = new JSONArray(data.getString("counters"));
                    JSONArray taken = new JSONArray();
                    for (int i = 0; i < counters.length(); i++) {
                        tracked.add(counters.getJSONObject(i));
                        taken.put(counters.getJSONObject(i).optString("id"));
                    }
                    out.put("taken", taken);
                    break;
                default:
                    success = false;
                    out.put("reason", "unknown request");
            }
            conn.send(reply(module, action, success, out));
            if (player != null) {
                passOn(player);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static JSONArray experimentList() throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < EXPERIMENTS.length; i++) {
            JSONArray variants = new JSONArray();
            for (int v = 1; v < EXPERIMENTS[i].length; v++) {
                variants.put(new JSONObject().put("name", EXPERIMENTS[i][v]).put("weight", 1));
            }
            list.put(new JSONObject().put("expName", EXPERIMENTS[i][0]).put("version", "1").put("gaDim", i + 1)
                    .put("variants", variants));
        }
        return list;
    }

    /**
     * A code is taken once per player and must be another player's refId. The player gets the 100
     * coins the share text promises; the owner gets the coins the invite screens promise per friend
     * (the invitometer tier when the owner is in its "invitometer_on" variant, else 100).
     */
    private static boolean useRefCode(String refId, Player player, String code, JSONObject out) throws JSONException {
        Player owner = players.get(code);
        String reason = player == null || owner == null ? "wrong" : code.equals(refId) ? "own"
                : !player.usedCode.isEmpty() ? "used" : null;
        if (reason != null) {
            out.put("reason", reason);
            if (reason.equals("used")) {
                out.put("referrer", player.usedCode);
            }
            return false;
        }
        player.usedCode = code;
        out.put("referrer", code).put("cash", 100);
        int n = owner.refCount;
        boolean tiers = false;
        for (int i = 0; i < owner.experiments.length(); i++) {
            JSONObject exp = owner.experiments.getJSONObject(i);
            tiers |= exp.optString("expName").equals("invitometer") && exp.optString("chosenVariant").equals("invitometer_on");
        }
        owner.newCash += !tiers || n < Constants.INVITOMETER_LEVEL2 ? Constants.INVITOMETER_LEVEL1_REF
                : n < Constants.INVITOMETER_LEVEL3 ? Constants.INVITOMETER_LEVEL2_REF
                : n < Constants.INVITOMETER_LEVEL4 ? Constants.INVITOMETER_LEVEL3_REF : Constants.INVITOMETER_LEVEL4_REF;
        owner.newFriends++;
        owner.refCount++;
        passOn(owner);
        return true;
    }

    /** Sends the player, when on line, the grants and the friends who accepted since last time. */
    private static void passOn(Player player) {
        try {
            if (player.conn == null || !player.conn.isOpen()) {
                return;
            }
            for (int type : player.grants) {
                player.conn.send(reply("ts", "grant", true, new JSONObject().put("type", type)
                        .put("serverTime", System.currentTimeMillis() / 1000)));
            }
            player.grants.clear();
            if (player.newFriends > 0) {
                player.conn.send(reply("game", "refAccepted", true, new JSONObject().put("cash", player.newCash)
                        .put("friends", player.newFriends).put("refCount", player.refCount)));
                player.newFriends = 0;
                player.newCash = 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static String reply(String module, String action, boolean success, JSONObject data) throws JSONException {
        return new JSONObject().put("module", module).put("action", action).put("success", success)
                .put("data", data).toString();
    }
}
