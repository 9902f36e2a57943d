/*
 * Holds the thread list that Server fetches as the "hookHolder" bean and registers as JVM shutdown
 * hooks.
 */
package sacred.alliance.magic.core.server;

import java.util.ArrayList;
import java.util.List;

public class HookHolder {
    
    private List<Thread> hookList = new ArrayList<Thread>();
    
    public List<Thread> getHookList() {
        return hookList;
    }
    
    public void setHookList(List<Thread> hookList) {
        this.hookList = hookList;
    }
}
