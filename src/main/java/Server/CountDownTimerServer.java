package Server;

import android.os.CountDownTimer;

/**
 * Counts down on an Android timer; getCurrentTime() gives the milliseconds left.
 */
public class CountDownTimerServer {
	private long currentTime;
	private final CountDownTimer timer;

	public CountDownTimerServer(long millisInFuture, long countDownInterval) {
		currentTime = millisInFuture;
		timer = new CountDownTimer(millisInFuture, countDownInterval) {
			@Override
			public void onTick(long millisUntilFinished) {
				currentTime = millisUntilFinished;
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
