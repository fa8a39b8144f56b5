/*
 * Maps a reputation score to one of six rank names by fixed thresholds.
 */
package com.torsabex.diyonabudget.Model;

public class Reputation {

    private static final String[] REPUTATION_NAMES = { "Novice", "Apprentice", "Enthusiast", "Craftsman", "DIY Master", "DIY Legend" };

    public static String getReputation(int score) {
        // Below 100 gives the first name, 100 to 299 the second, and so on up to 1500 to 2199 for
        // the last. Scores of 2200 and above also get the last name, and negative scores get the
        // first.
        if (score < 100)
            return REPUTATION_NAMES[0];
        if (score < 300)
            return REPUTATION_NAMES[1];
        if (score < 600)
            return REPUTATION_NAMES[2];
        if (score < 1000)
            return REPUTATION_NAMES[3];
        if (score < 1500)
            return REPUTATION_NAMES[4];
        if (score < 2200)
            return REPUTATION_NAMES[5];

        return REPUTATION_NAMES[REPUTATION_NAMES.length - 1];
    }
}
