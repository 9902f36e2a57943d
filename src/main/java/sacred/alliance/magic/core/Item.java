package sacred.alliance.magic.core;

/**
 * Base of every transferable item; Message extends it.
 */
public class Item {

}
