/*
 * Passes an ActionContext through its filters in the order they were added. Each filter gets the
 * chain and calls doFilter on it to move on. When no filter is left, the context's action runs and
 * its result is stored in the context. The position is one iterator created on the first call, so
 * a chain object makes a single pass, and addFilter must come before that first doFilter.
 */
package sacred.alliance.magic.core.filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.action.Action;
import sacred.alliance.magic.core.action.ActionContext;

public class ApplicationFilterChain implements FilterChain {

	private final static Logger logger = LoggerFactory
			.getLogger(ApplicationFilterChain.class);
	
	List<Filter> filters = new ArrayList<Filter>();
	Iterator<Filter> it = null;
	
	@Override
	public void doFilter(ActionContext context) throws Exception {
		// A filter that returns without calling chain.doFilter stops the rest of the chain, and
		// the action does not run.
		if(hasMoreFilter())
		{
			this.getFilter().doFilter(context, this);
		}		
		else
		{
			Action commond = context.getAction();
			if(null != commond)
			{
				Message resp = commond.execute(context);
				context.setResult(resp);
			}
			else {
				ApplicationFilterChain.logger.warn("Action为空，指令未执行！" + context.getMessage().toString());
			}
		}
	}	
	
	private boolean hasMoreFilter()
	{
		if(it == null)
			it = filters.iterator();
		
		return it.hasNext();
	}
	
	private Filter getFilter()
	{
		if(it == null)
			it = filters.iterator();
		
		return it.next();
	}
	
	public void addFilter(Filter filter)
	{
		this.filters.add(filter);
	}
}
