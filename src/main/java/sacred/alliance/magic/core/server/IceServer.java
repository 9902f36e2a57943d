/*
 * Runs an Ice application that puts every servant from serviceMap on one object adapter, activates
 * it, builds a connection URI and then blocks until the communicator shuts down. start hands
 * configFile to Application.main, which sets up the communicator and calls run. Because of that,
 * start returns only after the server has stopped. stop destroys the adapter and communicator,
 * which releases the thread blocked in start, and clears the cached URI and addresses. getURI
 * throws until buildURI has finished inside run. The started flag lets start and stop each act
 * only once per state change.
 */
package sacred.alliance.magic.core.server;

import Ice.Application;
import Ice.Communicator;
import Ice.ObjectAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sacred.alliance.magic.util.IpUtil;

public class IceServer extends Application implements ServerEntry {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Set by start and cleared by stop with compareAndSet, so a repeated start or a stop before
     * start does nothing.
     */
    private AtomicBoolean started = new AtomicBoolean(false);
    private String uri = "";
    private boolean hadBuildUri = false;
    /**
     * Cached IPv4 address list from IpUtil, filled on first use; stop sets it back to null so the
     * next build reads the addresses again.
     */
    private List<String> allIp = null;

    /**
     * Keys are Ice identity strings. The first key in the map's iteration order becomes the
     * identity written into the URI.
     */
    private Map<String, Ice.Object> serviceMap = new HashMap<String, Ice.Object>();
    private String adapterName = "IceServer";
    private ObjectAdapter adapter = null;
    private Communicator communicator = null;
    private String[] args = null;
    private String configFile = null;
    /**
     * Written as the -t value of every tcp endpoint generated from a "default" endpoint.
     */
    private int timeout = 3000;

    public void setConfigFile(String configFile) {
        this.configFile = configFile;
    }

    public void setServiceMap(Map<String, Ice.Object> serviceMap) {
        this.serviceMap = serviceMap;
    }

    public void setAdapterName(String adapterName) {
        this.adapterName = adapterName;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public int run(String[] args) {
        try {
            // Both checks return 1, which start turns into a RuntimeException.
            if (null == serviceMap || 0 == serviceMap.size()) {
                logger.error("尚未配置ICE服务Adapter,ICE服务未启动");
                return 1;
            }
            if (null == configFile || 0 == configFile.trim().length()) {
                logger.error("ICE Server配置文件为空,ICE服务未启动");
                return 1;
            }
            communicator = communicator();
            // The adapter's endpoints come from the "<adapterName>.Endpoints" property in the
            // config file.
            adapter = communicator.createObjectAdapter(adapterName);
            Iterator<String> it = serviceMap.keySet().iterator();
            String identityString = null;
            while (it.hasNext()) {
                String key = it.next();
                if (null == identityString) {
                    identityString = key;
                }
                adapter.add(serviceMap.get(key), communicator.stringToIdentity(key));
            }
            // The adapter is activated before the URI is built, so getURI succeeds only once the
            // adapter can take requests; waitForShutdown then holds this thread until stop
            // destroys the communicator.
            adapter.activate();
            buildURI(communicator, adapterName, identityString);
            communicator.waitForShutdown();
            return 0;
        } catch (Exception ex) {
            logger.error("IceServer run exception", ex);
            return 1;
        }
    }

    public void addIceServer(String key, Ice.Object iceService) {
        // Needs run to have created adapter and communicator first; before that both fields are
        // null.
        adapter.add(iceService, communicator.stringToIdentity(key));
    }

    /**
     * 根据Adapter的Endpoints配置拼出完整的服务URI;
     * 配置中含default时,按本机各IP展开为tcp地址
     */
    private void buildURI(Communicator communicator, String adapterName, String identityString) {
        // If the property is missing, proxy is null and split throws; run catches that and returns
        // 1.
        String proxy = communicator.getProperties().getProperty(adapterName + ".Endpoints");
        List<String> allProxyItems = new ArrayList<String>();
        String[] proxyItems = proxy.split(":");
        for (String item : proxyItems) {
            // The test looks at the whole property, not the item, so once any endpoint mentions
            // default, every item is expanded using its own -p port.
            if (proxy.indexOf("default") < 0) {
                allProxyItems.add(item.trim());
            } else {
                String port = getPort(item);
                List<String> allIpList = getAllNetIp();
                boolean filter127 = allIpList.size() > 1;
                for (String ip : allIpList) {
                    if (filter127 && ip.equals("127.0.0.1"))
                        continue;
                    allProxyItems.add("tcp -h " + ip + " -p " + port + " -t " + timeout);
                }
            }
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(protocol()).append("://").append(identityString);
        for (String currentProxy : allProxyItems) {
            buffer.append(":").append(currentProxy);
        }
        uri = buffer.toString();
        hadBuildUri = true;
    }

    private List<String> getAllNetIp() {
        if (null != allIp) {
            return allIp;
        }
        allIp = IpUtil.allEthInet4Address();
        return allIp;
    }

    /**
     * Returns the first non-blank token after "-p", or "" if there is none. For "default -p 10000"
     * the tokens are default, -p and 10000, giving "10000"; the empty tokens that double spaces
     * produce are skipped.
     */
    private String getPort(String proxy) {
        boolean portFlag = false;
        String[] arr = proxy.split(" ");
        for (String str : arr) {
            if ("-p".equals(str)) {
                portFlag = true;
            } else if (portFlag && 0 != str.trim().length()) {
                return str;
            }
        }
        return "";
    }

    @Override
    public void start() {
        if (started.compareAndSet(false, true)) {
            // Blocks through run and waitForShutdown; a nonzero status means run failed before
            // serving.
            int icestatus = main("Server", args, configFile);
            if (0 != icestatus) {
                logger.error("ICE服务器启动失败:icestatus=" + icestatus);
                throw new RuntimeException("iceserver start failure,status=" + icestatus);
            }
            logger.info("ICE服务器Shutdown");
        }
    }

    @Override
    public void stop() {
        // Destroying the communicator ends waitForShutdown, so the thread blocked in start
        // returns.
        if (started.compareAndSet(true, false)) {
            if (null != adapter) {
                adapter.destroy();
            }
            if (null != communicator) {
                communicator.destroy();
            }
            uri = "";
            allIp = null;
        }
    }

    @Override
    public void setArgs(Object args) {
        // Anything other than a String[] throws ClassCastException; Server passes its command-line
        // array.
        this.args = (String[]) args;
    }

    @Override
    public String getURI() {
        if (!hadBuildUri) {
            throw new RuntimeException("the iceServer not start now,pls try later");
        }
        return uri;
    }

    @Override
    public final String protocol() {
        return "ice";
    }
}
