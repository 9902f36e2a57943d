/*
 * Holds four named groups of services as plain bean properties. Every default is a LinkedHashMap,
 * with the batches held in a list, so iteration follows the order the services were put in. A
 * setter replaces a whole group with the map it is given, and that map's own iteration order then
 * applies.
 */
package sacred.alliance.magic.core.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sacred.alliance.magic.core.Service;

/**
 * The services Server starts, by name: serial init services, batches of parallel init services,
 * the server entries, and the services started last.
 */
public class ServerHolder {

	private Map<String, Service> serverMap = new LinkedHashMap<String, Service>();
	private Map<String, Service> initServiceMap = new LinkedHashMap<String, Service>();
	/**
	 * Each map in the list is one batch of services, and the list order is the batch order.
	 */
	private List<Map<String, Service>> initParallelServices = new ArrayList<Map<String, Service>>();
	private Map<String, Service> startedServiceMap = new LinkedHashMap<String, Service>();

	public Map<String, Service> getServerMap() {
		return serverMap;
	}

	public void setServerMap(Map<String, Service> serverMap) {
		this.serverMap = serverMap;
	}

	public Map<String, Service> getInitServiceMap() {
		return initServiceMap;
	}

	public void setInitServiceMap(Map<String, Service> initServiceMap) {
		this.initServiceMap = initServiceMap;
	}

	public List<Map<String, Service>> getInitParallelServices() {
		return initParallelServices;
	}

	public void setInitParallelServices(List<Map<String, Service>> initParallelServices) {
		this.initParallelServices = initParallelServices;
	}

	public Map<String, Service> getStartedServiceMap() {
		return startedServiceMap;
	}

	public void setStartedServiceMap(Map<String, Service> startedServiceMap) {
		this.startedServiceMap = startedServiceMap;
	}
}
