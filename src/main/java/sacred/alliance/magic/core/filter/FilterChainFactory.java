/*
 * Builds a new chain for each use, so each chain keeps its own position among the filters.
 */
package sacred.alliance.magic.core.filter;

public interface FilterChainFactory 
{
    FilterChain createFilterChain();	    
}
