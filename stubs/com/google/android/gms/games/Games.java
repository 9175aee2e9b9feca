// Stand-in for Play Games' Games: no network; Achievements.unlock records the ids unlocked
// through a connected client in a static set that can be read back.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    private Games() {
    }

    public static final class Achievements {
        private static final Set<String> unlocked = new LinkedHashSet<String>();

        private Achievements() {
        }

        /** Ignored unless the client is connected. */
        public static void unlock(GoogleApiClient client, String id) {
            if (client != null && client.isConnected()) {
                synchronized (unlocked) {
                    unlocked.add(id);
                }
            }
        }

        /** The ids unlocked so far, in unlock order. */
        public static Set<String> getUnlocked() {
            synchronized (unlocked) {
                return new LinkedHashSet<String>(unlocked);
            }
        }

        public static void clearUnlocked() {
            synchronized (unlocked) {
                unlocked.clear();
            }
        }
    }
}
