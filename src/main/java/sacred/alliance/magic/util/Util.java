/*
 * Treats null or whitespace-only strings as empty.
 */
package sacred.alliance.magic.util;

public class Util {
    public static boolean isEmpty(String value){
        return (null == value || 0 == value.trim().length()) ? true : false;
    }

}
