// Stand-in for the maker's ad SDK (com.star.seaartad): no ad network here, so ads never load;
// init reports a failed load and show a failed play, on the main thread as an ad SDK does.
package com.star.seaartad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class SeaArtUtil {
    private static final SeaArtUtil instance = new SeaArtUtil();
    private final Handler main = new Handler(Looper.getMainLooper());
    private IStarUnionListener listener;

    public static SeaArtUtil getInstance() {
        return instance;
    }

    public void initSDK(int gameId, Activity activity, String environment) {
        main.post(() -> {
            if (listener != null) {
                listener.onRewardAdLoadStateChanged(null, null, AdConstants.RewardLoadState.LOAD_FAILED, -1,
                        "no ad network (game " + gameId + ", " + environment + ")");
            }
        });
    }

    public void setListener(IStarUnionListener listener) {
        this.listener = listener;
    }

    public void show(String gameSlotId) {
        main.post(() -> {
            if (listener != null) {
                listener.onRewardAdPlayStateChanged(null, gameSlotId, AdConstants.RewardPlayState.PLAY_FAILED, false, 0, null);
            }
        });
    }
}
