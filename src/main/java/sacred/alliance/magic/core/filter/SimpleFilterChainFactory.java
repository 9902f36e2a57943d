/*
 * Holds the filter list and makes a fresh SimpleFilterChain for each call, each starting at the
 * first filter; with no list set, chains run only the action.
 */
package sacred.alliance.magic.core.filter;

import java.util.List;

public class SimpleFilterChainFactory implements FilterChainFactory {

	private List<Filter> filterList = null;

	public void setFilterList(List<Filter> filterList) {
		this.filterList = filterList;
	}

	@Override
	public FilterChain createFilterChain() {
		return new SimpleFilterChain(this);
	}

	public List<Filter> getFilterList() {
		return filterList;
	}
}
