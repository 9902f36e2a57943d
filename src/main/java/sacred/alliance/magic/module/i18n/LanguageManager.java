/*
 * Keeps a per-thread language name, null until set, which LanguageSwitcherHandler reads to choose
 * its text map. setLangName lowercases the name to match that handler's lowercased keys and
 * ignores empty input.
 */
package sacred.alliance.magic.module.i18n;

import sacred.alliance.magic.util.Util;

public class LanguageManager
{

    private static ThreadLocal<String> langNameHolder = new ThreadLocal<String>()

    {
        @Override
        protected String initialValue()
        {
            return super.initialValue();
        }
    };

    public static String getLangName()
    {
        return langNameHolder.get();
    }

    public static void setLangName(String langName)
    {
        if (Util.isEmpty(langName)) return;
        langNameHolder.set(langName.toLowerCase());
    }

}
