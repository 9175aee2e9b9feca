package in.mellavo.guessup_emoji;

import java.util.HashMap;

/**
 * The link to the game server at the given address.
 */
public class Controller {
    private final String url;

    public Controller(String url) {
        this.url = url;
    }

    public void sendRequest(String module, String action, HashMap<String, String> map) {
    }

    public void checkAndSendRequest(String module, String action, HashMap<String, String> map) {
        sendRequest(module, action, map);
    }
}
