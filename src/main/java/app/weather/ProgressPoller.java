/*
 * Runs on its own thread after video playback starts and waits until the video reports a position
 * above zero. It then posts message 0 to the activity's handler with the current refreshCount, so
 * the mask can be hidden once frames are on screen.
 */
package app.weather;

import android.os.Bundle;
import android.os.Message;

final class ProgressPoller implements Runnable {
    final VideoReadyCallback owner;

    ProgressPoller(VideoReadyCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        while (true) {
            try {
                int startTime;
                do {
                    try {
                        // A failed position read counts as zero, so the loop keeps polling without
                        // pause until playback advances.
                        startTime = owner.owner.videoView.getCurrentPosition();
                    } catch (Exception e) {
                        startTime = 0;
                    }

                    if (startTime > 0) {
                        // Send message to remove the mask
                        Message msg = owner.owner.handler.obtainMessage(0);
                        Bundle bundle = new Bundle();
                        bundle.putLong(WeatherGlobals.iterationNumberKey, owner.owner.refreshCount);
                        msg.setData(bundle);
                        owner.owner.handler.sendMessage(msg);

                        break;
                    }
                } while (true);
            } catch (IllegalStateException e) {
                // An IllegalStateException that escapes the inner loop restarts the polling after
                // a 40 ms pause.
                try {
                    Thread.sleep(40);
                } catch (InterruptedException ignored) {
                }
                continue;
            }
            return;
        }
    }
}
