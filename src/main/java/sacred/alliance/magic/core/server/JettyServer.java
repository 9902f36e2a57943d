/*
 * Embeds a Jetty server on a single NIO connector and mounts either a web app or a plain servlet
 * handler. In web app mode it uses the context path, a defaults descriptor and either a resource
 * base with web.xml or a war. In plain mode each servlet class name from servletWithMapping is
 * registered under its path spec. start builds the server, connector and handler each time it
 * runs, starts them and then blocks in join until stop ends the server. stop tears the server down
 * in a fixed order. getURI always returns null, setArgs ignores its argument, and protocol reports
 * "http".
 */
package sacred.alliance.magic.core.server;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.util.thread.ThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EmbedServer
 */
public class JettyServer implements ServerEntry {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Key is the path spec and value is the servlet class name, passed to
	 * addServletWithMapping(className, pathSpec).
	 */
	private Map<String, String> servletWithMapping = new HashMap<String, String>();
	private int port = 8080;
	/**
	 * A blank or null host skips setHost, leaving the connector on Jetty's default bind address.
	 */
	private String host = "";
	private org.eclipse.jetty.server.Server server = null;
	private Connector connector = null;
	/**
	 * Created once per instance; each call to initHandler adds one more handler to it.
	 */
	private HandlerCollection handlers = new HandlerCollection();
	private ServletHandler servletHandler = null;
	/**
	 * Null keeps Jetty's own thread pool.
	 */
	private ThreadPool threadPool = null;
	/**
	 * Chooses the branch in initHandler, and when true lets start run with no servlet mappings.
	 */
	private boolean webAppContextSupport = false;
	
	//webapp模式所需的参数
    private String webXmlPath;
    private String resourceBase;
    private String contextPath;
    private String descriptorPath;
    private boolean warDeployFlag;
    private String warPath;
    


	/**
	 * In webapp mode the web app is added first, with the context path and defaults descriptor,
	 * then either resource base plus web.xml or a war file, and servletHandler is the web app's own.
	 * Otherwise servletHandler is a plain ServletHandler.
	 */
	private void initHandler() {
		if (webAppContextSupport) {
			WebAppContext webapp = new WebAppContext();
			webapp.setContextPath(contextPath);
			webapp.setDefaultsDescriptor(descriptorPath);
			if(!warDeployFlag){
				webapp.setResourceBase(resourceBase);
				webapp.setDescriptor(webXmlPath);
			}else{
				webapp.setWar(warPath);
			}
			handlers.addHandler(webapp);
			servletHandler = webapp.getServletHandler();
		} else {
			servletHandler = new ServletHandler();
			handlers.addHandler(servletHandler);
		}
	}

	@Override
	public void start() {
		try {
			server = new org.eclipse.jetty.server.Server();

			connector = new SelectChannelConnector();
			((SelectChannelConnector) connector).setUseDirectBuffers(false);
			if (null != host && host.trim().length() > 0) {
				connector.setHost(host);
			}
			connector.setPort(port);
			server.setConnectors(new Connector[] { connector });
			if (null != threadPool) {
				server.setThreadPool(threadPool);
			}
			// Fills servletHandler, which the mapping loop below needs.
			this.initHandler();

			server.setHandler(handlers);

			// In plain mode, missing mappings make start log and return normally without starting
			// anything; in web app mode the servlets can come from web.xml or the war instead.
			if (!webAppContextSupport && (null == servletWithMapping || servletWithMapping.isEmpty())) {
				logger.error("jettyserver not set servlet mapping,start fail");
				return;
			}

			// In web app mode the map may be empty but must not be null, because it is iterated
			// here without a check.
			Iterator<String> it = servletWithMapping.keySet().iterator();
			while (it.hasNext()) {
				String pathSpec = it.next();
				// Servlets are added before server.start so they are live as soon as the connector
				// accepts requests.
				servletHandler.addServletWithMapping(servletWithMapping.get(pathSpec), pathSpec);
			}
			server.start();
			// join keeps the calling thread here until the server stops, so start does not return
			// while serving.
			server.join();
		} catch (Exception ex) {
			logger.error("JettyServer start error", ex);
			// Any setup or start failure reaches the caller as a RuntimeException wrapping the
			// cause.
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void stop() {
		// Each part is null-checked, so stop is harmless before start. Errors from closing the
		// connector are ignored.
		// Running handlers refuse destroy, so the server is stopped first; that also ends join
		// in start.
		if (null != server) {
			try {
				server.stop();
			} catch (Exception e) {
				logger.error("JettyServer stop error", e);
			}
		}
		// In web app mode this is the web app's own servlet handler.
		if (null != servletHandler) {
			servletHandler.destroy();
		}
		if (null != connector) {
			try {
				connector.close();
			} catch (IOException e) {
			}
		}
		if (null != server) {
			server.destroy();
		}
	}

	public void setServletWithMapping(Map<String, String> servletWithMapping) {
		this.servletWithMapping = servletWithMapping;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setThreadPool(ThreadPool threadPool) {
		this.threadPool = threadPool;
	}

	public void setWebAppContextSupport(boolean webAppContextSupport) {
		this.webAppContextSupport = webAppContextSupport;
	}

	public void setWebXmlPath(String webXmlPath) {
		this.webXmlPath = webXmlPath;
	}

	public void setResourceBase(String resourceBase) {
		this.resourceBase = resourceBase;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public void setDescriptorPath(String descriptorPath) {
		this.descriptorPath = descriptorPath;
	}
	
	public void setWarDeployFlag(boolean warDeployFlag) {
		this.warDeployFlag = warDeployFlag;
	}

	public void setWarPath(String warPath) {
		this.warPath = warPath;
	}

	@Override
	public void setArgs(Object args) {
	}

	@Override
	public String getURI() {
		return null;
	}

	@Override
	public final String protocol() {
		return "http";
	}
}
