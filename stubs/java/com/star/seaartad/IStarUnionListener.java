// Stand-in for the maker's ad SDK (com.star.seaartad): no ad network here, so ads never load;
// the listener that gets its load and play states.
package com.star.seaartad;

import com.applovin.mediation.MaxAd;

public interface IStarUnionListener {
    void onRewardAdLoadStateChanged(MaxAd ad, String gameSlotId, AdConstants.RewardLoadState state, int code, String msg);

    void onRewardAdPlayStateChanged(MaxAd ad, String gameSlotId, AdConstants.RewardPlayState state,
                                    boolean rewardVerify, int rewardAmount, String rewardName);
}
