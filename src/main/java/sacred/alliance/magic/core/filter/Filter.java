/*
 * One step in a filter chain: init and destroy bracket its life, and doFilter passes control on by
 * calling the chain.
 */
package sacred.alliance.magic.core.filter;

import sacred.alliance.magic.core.action.ActionContext;

public interface Filter {
	void init();

	void doFilter(ActionContext context, FilterChain chain) throws Exception;

	void destroy();
}
