/*
 * Walks the factory's filter list by index, giving each filter this chain so it can continue, and
 * runs the context's action once the index passes the end. The list is fetched from the factory at
 * each step rather than kept here. Each chain object keeps its own index and serves one pass.
 */
package sacred.alliance.magic.core.filter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.action.Action;
import sacred.alliance.magic.core.action.ActionContext;

public class SimpleFilterChain implements FilterChain {
	private final static Logger logger = LoggerFactory.getLogger(SimpleFilterChain.class);
	/**
	 * Index of the next filter to hand out; it only grows.
	 */
	private int index = 0;
	private SimpleFilterChainFactory chainFactory = null;

	public SimpleFilterChain(SimpleFilterChainFactory chainFactory) {
		this.chainFactory = chainFactory;
	}

	@Override
	public void doFilter(ActionContext context) throws Exception {
		Filter filter = getNextFilter();
		if (null != filter) {
			filter.doFilter(context, this);
		} else {
			Action commond = context.getAction();
			if (null != commond) {
				Message resp = commond.execute(context);
				context.setResult(resp);
			} else {
				logger.warn("Action is null. " + context.getMessage().toString());
			}
		}
	}

	private Filter getNextFilter() {
		if (null == chainFactory || null == chainFactory.getFilterList())
			return null;
		int filterSize = chainFactory.getFilterList().size();
		// Example with two filters: index 0 returns filter 0, index 1 returns filter 1, and index
		// 2 is not below 2, so null is returned and the action runs. A null or empty list goes
		// straight to the action.
		if (0 == filterSize || index >= filterSize) {
			return null;
		} else {
			index++;
			return chainFactory.getFilterList().get(index - 1);
		}
	}
}
