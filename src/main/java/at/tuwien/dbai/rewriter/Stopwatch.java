package at.tuwien.dbai.rewriter;

/**
 * Measures the wall-clock time between start() and stop() in milliseconds.
 */
public class Stopwatch {

	private long startTime = 0;
	private long stopTime = 0;

	public void start() {
		this.startTime = System.currentTimeMillis();
	}

	public void stop() {
		this.stopTime = System.currentTimeMillis();
	}

	public long getTime() {
		return stopTime - startTime;
	}
}
