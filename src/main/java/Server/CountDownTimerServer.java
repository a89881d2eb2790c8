/*
 * Keeps the time left of an Android CountDownTimer in a field for getCurrentTime() to poll:
 * millisInFuture until the first tick, the tick value rounded to the nearest interval after each
 * tick, and 0 once finished. Stop() cancels and leaves the last value; with a 1000 ms interval,
 * 89400 reads as 89000.
 */
package Server;

import android.os.CountDownTimer;

/**
 * Counts down on an Android timer; getCurrentTime() gives the milliseconds left at the last tick,
 * to the nearest tick.
 */
public class CountDownTimerServer {
	private long currentTime;
	private final CountDownTimer timer;

	public CountDownTimerServer(long millisInFuture, final long countDownInterval) {
		currentTime = millisInFuture;
		timer = new CountDownTimer(millisInFuture, countDownInterval) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Ticks arrive a little late (89996 instead of 90000); rounded to the tick, so whole
				// seconds taken from it are not one short and do not reach 0 a second early.
				currentTime = (millisUntilFinished + countDownInterval / 2) / countDownInterval
						* countDownInterval;
			}

			@Override
			public void onFinish() {
				currentTime = 0;
			}
		};
	}

	public void Start() {
		timer.start();
	}

	public void Stop() {
		timer.cancel();
	}

	public long getCurrentTime() {
		return currentTime;
	}
}
