/*
 * Runs a named background thread that calls monitorPrint on each registered printer every
 * intervalMillis, until stop clears the run flag.
 */
package sacred.alliance.magic.monitor;

import java.util.List;

import sacred.alliance.magic.core.Service;

public class MonitorPrintManager implements Service {

	private final long DEFAULT_INTERVAL = 60 * 1000L;

	private volatile boolean run = true;

	private long intervalMillis;

	private List<MonitorPrint> printList;

	public long getIntervalMillis() {
		return intervalMillis;
	}

	public void setIntervalMillis(long intervalMillis) {
		this.intervalMillis = intervalMillis;
	}

	public List<MonitorPrint> getPrintList() {
		return printList;
	}

	public void setPrintList(List<MonitorPrint> printList) {
		this.printList = printList;
	}

	@Override
	public void setArgs(Object args) {
	}

	@Override
	public void start() {
		run = true;

		// A zero or negative interval falls back to one minute.
		if (intervalMillis <= 0L) {
			intervalMillis = DEFAULT_INTERVAL;
		}

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// stop takes effect only after the current sleep and print pass finish.
				while (run) {
					try {
						// The sleep comes first, so the first output appears one interval after
						// start; an interrupted sleep just prints early.
						Thread.sleep(intervalMillis);
					} catch (Exception e) {

					}
					if (null != printList) {
						for (MonitorPrint p : printList) {
							try {
								// Each printer's exceptions are swallowed, so the remaining
								// printers still run and the thread keeps looping.
								p.monitorPrint();
							} catch (Exception ex) {
							}

						}
					}
				}
			}
		});
		t.setName("MonitorPrintManager");
		t.start();
	}

	@Override
	public void stop() {
		run = false;
	}

}
