/*
 * Builds one Spring ClassPathXmlApplicationContext for the process on the first getInstance call
 * and hands it out. The "spring.conf.dir" key of the "config" resource bundle names one or more
 * directories separated by ';', and every *.xml file in each of them is loaded. Any failure while
 * building the context is wrapped in InitializeException. destroy closes the context once.
 */
package sacred.alliance.magic.core.spring;

import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SpringContext {

	private ClassPathXmlApplicationContext context;
	private AtomicBoolean started = new AtomicBoolean(false);
	/**
	 * Read and written only inside the synchronized getInstance.
	 */
	private static SpringContext instance;

	private SpringContext() {

	}

	public static synchronized SpringContext getInstance() {
		if (instance == null) {
			// kept only once init succeeds, so a failed init is tried again on the next call
			SpringContext context = new SpringContext();
			context.init();
			instance = context;
		}
		return instance;
	}

	public ApplicationContext getApplicationContext() {
		return context;
	}

	/**
	 * 初始化
	 * @return: void
	 */
	private void init() {
		try {
			if (started.compareAndSet(false, true)) {
				// If the bundle or the key is missing, the exception is swallowed and this literal
				// stays as the single directory name.
				String mainContextFilePath = "spring.conf.dir";
				try {
					ResourceBundle rb = ResourceBundle.getBundle("config");
					mainContextFilePath = rb.getString("spring.conf.dir");
				} catch (Throwable e) {
				}
				
				String[] paths = mainContextFilePath.split(";");
				String[] load = new String[paths.length];
				int i=0;
				for (String path : paths) {
					load[i] = path + "/*.xml";
					i++;
				}
				context = new ClassPathXmlApplicationContext(load);
			}
		} catch (Exception e) {
			throw new InitializeException(e);
		}
	}

	public void destroy() {
		// The flag makes close run at most once, and only after init has set it.
		if (started.compareAndSet(true, false)) {
			context.close();
			context.destroy();
		}
	}

}
