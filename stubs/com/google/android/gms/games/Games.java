// Stand-in for Google Play Games (no games service here): keeps what is submitted so a test can
// read it, and answers the screens' intents.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
    public static final AchievementsApi Achievements = new AchievementsApi();

    public static final class LeaderboardsApi {
        public final List<String> submitted = new ArrayList<String>();

        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD").putExtra("leaderboard_id", leaderboardId);
        }

        /**
         * The client is ignored, so scores are kept even when it isn't connected; Play Games
         * throws IllegalStateException for a client that isn't connected.
         */
        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            submitted.add(leaderboardId + ":" + score);
        }
    }

    public static final class AchievementsApi {
        public final List<String> submitted = new ArrayList<String>();

        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }

        public void increment(GoogleApiClient client, String id, int numSteps) {
            submitted.add(id + "+" + numSteps);
        }

        public void unlock(GoogleApiClient client, String id) {
            submitted.add(id);
        }
    }
}
