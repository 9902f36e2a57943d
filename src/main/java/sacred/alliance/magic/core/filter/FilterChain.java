/*
 * Hands the context to the next filter, or runs the action when no filters remain.
 */
package sacred.alliance.magic.core.filter;

import sacred.alliance.magic.core.action.ActionContext;

public interface FilterChain 
{
	void doFilter(ActionContext context)throws Exception;
}
