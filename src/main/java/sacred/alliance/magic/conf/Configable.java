/*
 * A config source: its file path and a reload that reports success.
 */
package sacred.alliance.magic.conf;

public interface Configable {

	public String getConfigFile();

	public boolean hotLoadConfig();
}
