/*
 * Supplies the MINA IoConnector that clients use to open sessions.
 */
package sacred.alliance.magic.client.mina;

import org.apache.mina.core.service.IoConnector;

/**
 * 
 *	connector工厂方法
 */
public interface ConnectorFactory {
	
	IoConnector getConnector();

}
