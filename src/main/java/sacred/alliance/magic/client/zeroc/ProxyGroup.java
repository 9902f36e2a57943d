/*
 * Holds a fixed array of Ice proxies to one endpoint and hands them out in turn. Each proxy is put
 * on its own connection by a distinct connection id.
 */
package sacred.alliance.magic.client.zeroc;

import Ice.Communicator;
import Ice.ObjectPrx;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ProxyGroup {
	private int capacity;
	private Communicator communicator;
	private ObjectPrx[] proxies;
	private Lock syncLock;
	/**
	 * Each group rotates its own proxies, under its own lock.
	 */
	private int index = 0;
	public ProxyGroup(int capa, Communicator communicator) {
		this(null,capa, communicator);
	}
	public ProxyGroup(String stringToProxy,int capa, Communicator communicator) {
		this.communicator = communicator;
		capacity = (capa <= 1) ? 1 : capa;	
		syncLock = new ReentrantLock();
		proxies = new ObjectPrx[capacity];
		if(null != stringToProxy && stringToProxy.length() > 0){
			proxies[0] = this.communicator.stringToProxy(stringToProxy);
		}else{
			proxies[0] = this.communicator.propertyToProxy("proxy");
		}
		for (int i = 1; i < capacity; i++) {
			proxies[i] = proxies[0].ice_connectionId("connection" + i);
		}
	}

	public ObjectPrx getProxy() {
		ObjectPrx prx = null;
		// A single proxy is returned without locking. Otherwise the lock guards index: capacity 3
		// returns proxies 0, 1, 2, 0, and index resets to 0 before it could overflow.
		if (capacity == 1) {
			prx = proxies[0];
		} else {
			syncLock.lock();
			try {
				if (index >= Integer.MAX_VALUE) {
					index = 0;
				}
				prx = proxies[index % capacity];
				index++;
			} finally {
				syncLock.unlock();
			}
		}
		return prx;
	}
}
