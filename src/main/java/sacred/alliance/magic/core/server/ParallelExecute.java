/*
 * A Runnable that starts one Service, logs how long it took or the error it raised, and counts
 * down the shared latch in finally. Because of that, the thread waiting in
 * Server.startParallelServices is released even when start throws or the service is null.
 */
package sacred.alliance.magic.core.server;

import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sacred.alliance.magic.core.Service;

public class ParallelExecute implements Runnable {

    /**
     * Uses Server's logger name, so these lines appear alongside Server's own output.
     */
    private static final Logger logger = LoggerFactory.getLogger(Server.class);

    private CountDownLatch count;
    private Service service;
    private String serviceName = "";

    public ParallelExecute(CountDownLatch count, Service service, String serviceName) {
        this.count = count;
        this.service = service;
        this.serviceName = serviceName;
    }

    public void run() {
        try {
            if (null != service) {
                try {
                    long t = System.currentTimeMillis();
                    service.start();
                    logger.info(serviceName + " run success,time=" + (System.currentTimeMillis() - t));
                } catch (Exception ex) {
                    logger.error(serviceName + " run error", ex);
                }
            }
        } finally {
            if (null != count) {
                count.countDown();
            }
        }
    }

}
