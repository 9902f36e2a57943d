/*
 * Watches a list of Configable sources on a background thread and calls hotLoadConfig when a
 * file's modification time differs from the one recorded. start first records the current
 * timestamps, so files already present are not reloaded at once. It then launches one named thread
 * that checks again every sleepMillis. A timestamp is updated only after a successful reload. stop
 * clears the running flag and interrupts the thread.
 */
package sacred.alliance.magic.conf;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sacred.alliance.magic.core.Service;

public class ConfigReloadManager implements Service {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	private List<Configable> configList = new ArrayList<Configable>();
	/**
	 * Maps each config path to the modification time of its last successful load.
	 */
	private Map<String, Long> lastModifyMap = new HashMap<String, Long>();
	/**
	 * compareAndSet on this flag lets only one start launch a thread until stop resets it.
	 */
	private AtomicBoolean loadNow = new AtomicBoolean(false);
	/**
	 * 2 * 60 * 1000 = 120000 ms between checks.
	 */
	private long sleepMillis = 2 * 60 * 1000;
	private volatile Thread thread;


	public void setArgs(Object args) {

	}

	public void start() {
		init();
		hotLoadEvent();
	}

	private void init() {
		try {
			if (null == configList || configList.size() <= 0) {
				return;
			}
			for (Configable configable : configList) {
				String configFile = configable.getConfigFile();
				if (null == configFile || 0 == configFile.trim().length()) {
					continue;
				}
				File file = new File(configFile);
				// File.lastModified returns 0 for a missing file, so a missing file is recorded as
				// 0.
				long lastModifyTime = file.lastModified();
				lastModifyMap.put(configFile, lastModifyTime);
			}
		} catch (Exception e) {
			logger.error("ConfigReloadManager.init error:", e);
		}
	}

	private void hotLoadEvent() {
		// A second start while the flag is already true launches nothing.
		if (loadNow.compareAndSet(false, true)) {
			thread = new Thread(new Runnable() {

				public void run() {
					// The loop runs while started and not replaced by a restart's thread; stop() ends it,
					// waking it from its sleep.
					while (loadNow.get() && Thread.currentThread() == thread) {
						try {
							reload();
						} catch (Exception e) {
							logger.error("hotLoadEvent error:", e);
						}
						try {
							Thread.sleep(sleepMillis);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					}
				}
			});
			thread.setName("ConfigReloadManager");
			thread.start();
		}
	}

	private void reload() {
		if (null != configList && configList.size() > 0) {
			for (Configable configable : configList) {
				String configFile = configable.getConfigFile();
				if (null == configFile || 0 == configFile.trim().length()) {
					continue;
				}
				File file = new File(configFile);
				if (null != file) {
					long lastModifyTime = 0;
					// A path with no recorded time defaults to 0, which is also what a missing
					// file reports, so a file that is still absent is never reloaded; once it
					// appears, its non-zero time triggers a load.
					if (lastModifyMap.containsKey(configFile)) {
						lastModifyTime = lastModifyMap.get(configFile);
					}
					if (file.lastModified() != lastModifyTime) {
						boolean flag = configable.hotLoadConfig();
						if (flag) {
							// Because the time is stored only on success, a failed load is retried
							// on every pass until it succeeds.
							lastModifyMap.put(configFile, file.lastModified());
							logger.error("reload sucess:" + configFile);
						} else {
							logger.error("reload error:" + configFile);
						}
					}
				}
			}
		}

	}

	public void stop() {
		// Resetting the flag also lets a later start pass the compareAndSet and create a new
		// thread.
		loadNow.set(false);
		if (null != thread) {
			thread.interrupt();
		}
	}

	public void setSleepMillis(long sleepMillis) {
		this.sleepMillis = sleepMillis;
	}

	/**
	 * Replaces the whole list; init and reload both iterate it, so set it before start.
	 */
	public void setConfigList(List<Configable> configList) {
		this.configList = configList;
	}

}
