/*
 * Builds the command table by finding Message implementations in the configured packages. It
 * creates one instance of each to read its unique() key and maps that key to the class. init must
 * run before getCommandClass, which reads the plain HashMap without locking.
 */
package sacred.alliance.magic.codec.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.util.RTSI;

/**
 * 自动加载协议指令
 * 
 */
public class AutoLoadMessageMapping implements MessageMapping {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    protected Map<String, Class<Message>> classMap = new HashMap<String, Class<Message>>();
    protected List<String> pkgList = new ArrayList<String>();

    public void setPkgList(List<String> pkgList) {
        this.pkgList = pkgList;
    }

    public Class<Message> getCommandClass(String unique) throws ClassNotFoundException {
        Class<Message> clazz = this.classMap.get(unique);
        if (null == clazz) {
            throw new ClassNotFoundException("unique=" + unique);
        } else {
            return clazz;
        }
    }

    public void init() throws Exception {
        // Each class found needs an accessible no-argument constructor, because one throwaway
        // instance is created per class. When two classes share a unique(), the map keeps
        // whichever one the set yields last.
        Set<Class> clazzSet = RTSI.findClass(this.pkgList, Message.class);
        if (logger.isInfoEnabled())
            logger.info("load message size=" + clazzSet.size());
        for (Class clazz : clazzSet) {
            Message msg = (Message) clazz.newInstance();
            this.classMap.put(msg.unique(), clazz);
            if (logger.isDebugEnabled())
                logger.debug("load: unique=" + msg.unique() + " clazz=" + clazz.getName());
            msg = null;
        }
    }
}
