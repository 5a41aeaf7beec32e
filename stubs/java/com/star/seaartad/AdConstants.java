// Stand-in for the maker's ad SDK (com.star.seaartad): no ad network here, so ads never load;
// the states it reports.
package com.star.seaartad;

public class AdConstants {
    public enum RewardLoadState {
        LOAD_FAILED
    }

    public enum RewardPlayState {
        PLAY_FAILED
    }
}
