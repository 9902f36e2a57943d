package sacred.alliance.magic.client.zeroc;

import Ice.Communicator;
import Ice.LocalException;
import Ice.Util;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sacred.alliance.magic.client.Client;

/**
 * 使用zeroc组件的客户端
 */
public abstract class IceClient implements Client {
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private Communicator communicator ;

	protected ProxyGroup proxyGroup;
	
	/**
	 * 当前客户端对应的目的主机ip地址集合
	 */
	private Set<String> targetHosts = new HashSet<String>();
	
	/**
	 * 配置文件
	 */
	private String cfgFile;
	
	private void init(String cfgFile) throws Exception{
		
		try {
            String[] initArgs = new String[] { "--Ice.Config=" + cfgFile };
            communicator = Util.initialize(initArgs);
            int poolsize = 1;
            try{
            	// A pool.size that is missing or not a number falls back to one proxy.
            	poolsize = Integer.parseInt(communicator.getProperties().getProperty("pool.size"));
            }catch(Exception e){
            	poolsize = 1;
            }
            
            String proxyString = communicator.getProperties().getProperty("proxy");
            
            targetHosts = targetHosts(proxyString);
            
            // With no proxy string, the group reads the endpoint from the communicator's "proxy"
            // property.
            proxyGroup = new ProxyGroup(poolsize, communicator);
		} catch (Exception e) {
			logger.error("init iceclient error,configFile=" + cfgFile,e);
			destroy();
			throw e;
		}
		
		// cfgFile is set only here and only on success, so the proxy-string form keeps it null and
		// getConfigFile returns null.
		this.cfgFile = cfgFile;
	}
	
	private void init(String proxyString,int poolsize) throws Exception{
		
		try {
			proxyString = proxyString.trim();
			if(proxyString.startsWith("ice://")){
				proxyString = proxyString.substring("ice://".length());
			}else{
				throw new IllegalArgumentException("the proxy must start with ice://");
			}
			
			if(poolsize <= 0){
				poolsize = 1;
			}
			
			targetHosts = targetHosts(proxyString);
			communicator = Util.initialize();
			proxyGroup = new ProxyGroup(proxyString,poolsize, communicator);
		} catch (Exception e) {
			logger.error("init iceclient error,proxyString=" + proxyString,e);
			destroy();
			throw e;
		}
	}
	
	private Set<String> targetHosts(String proxyString){
		
		// Collects each token that follows a -h token, so "svc:tcp -h hostA -p 1:tcp -h hostB -p
		// 2" gives {hostA, hostB}. Runs of spaces leave empty tokens, which are skipped.
		Set<String> values = new HashSet<String>();
		
		if(null == proxyString 
				|| 0 == proxyString.length()){
			return values;
		}
		
		String[] strs = proxyString.split(" ");
		if(null == strs){
			return values;
		}
		
		boolean isHostFlag = false;
		for(String str : strs){
			
			if(null == str || 0 == str.length()){
				continue;
			}
			str = str.trim();
			if(str.equals("-h")){
				isHostFlag = true;
			}else if(isHostFlag){
				values.add(str);
				isHostFlag = false;
			}
		}
		
		return values;
	}
	
	public IceClient(String cfgfile) throws Exception{
		init(cfgfile);
	}
	
	public IceClient(String proxyString,int poolSize) throws Exception {	
		init(proxyString,poolSize);
	}
	
	public void destroy(){
		try {
			if (communicator != null) {
				// Nulling communicator and proxyGroup makes a second call do nothing. An Ice
				// LocalException from destroy is printed, not thrown.
				communicator.destroy();
				communicator = null;
			}
			proxyGroup = null;
		}catch(LocalException ex){
			ex.printStackTrace();
		}
	}

	@Override
	public Set<String> targetHosts() {
		return targetHosts;
	}

	@Override
	public String getConfigFile() {
		return cfgFile;
	}

	@Override
	public boolean hotLoadConfig() {
		// Everything is built in locals first, and the fields change only if all steps succeed, so
		// a bad file leaves the current configuration in use and its new communicator is destroyed.
		Communicator communicator = null;
		ProxyGroup proxyGroup = null;
		Set<String> targetHosts = null;
		try {
            // Reads the same pool.size and proxy properties as the config-file setup, from the
            // file remembered in cfgFile.
            String[] initArgs = new String[] { "--Ice.Config=" + cfgFile };
            communicator = Util.initialize(initArgs);
            int poolsize = 1;
            try{
            	poolsize = Integer.parseInt(communicator.getProperties().getProperty("pool.size"));
            }catch(Exception e){
            	poolsize = 1;
            }
            
            String proxyString = communicator.getProperties().getProperty("proxy");
            
            targetHosts = targetHosts(proxyString);
            
            proxyGroup = new ProxyGroup(poolsize, communicator);
		} catch (Exception e) {
			logger.error("init iceclient error,configFile=" + cfgFile,e);
			if (null != communicator) {
				communicator.destroy();
			}
			return false;
		}
		
		// the replaced communicator is released once the new one is in place
		Communicator old = this.communicator;
		this.communicator = communicator;
		this.targetHosts = targetHosts;
		this.proxyGroup = proxyGroup;
		if (null != old) {
			old.destroy();
		}
		
		return true;
	}

}
