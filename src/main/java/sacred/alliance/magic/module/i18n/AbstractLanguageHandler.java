/*
 * Serves one language from a single textId-to-text map: subclasses fill textMap in their start(),
 * using i18nResource, encoding and langName, and the shared lookup methods read it. getText
 * resolves an id, and both formatting methods go through getText first. messageFormat then applies
 * MessageFormat placeholders such as {0}, and stringFormat applies String.format specifiers such
 * as %s.
 */
package sacred.alliance.magic.module.i18n;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.io.Resource;

import sacred.alliance.magic.util.Util;

public abstract class AbstractLanguageHandler implements LanguageHandler
{
    // 国际化文本map
    protected Map<String, String> textMap = new HashMap<String, String>();

    // 国际化文件编码
    protected String encoding = "ISO-8859-1";

    // 国际化资源文件
    protected Resource i18nResource;

    // 语言名称(比如:cn,us),只加载当前语言配置
    protected String langName = "cn";

    public String messageFormat(String textId, Object... params)
    {

        // When getText yields an empty result the method returns "" instead of formatting, so a
        // missing pattern never reaches the formatter.
        String str = getText(textId);
        if (Util.isEmpty(str)) return "";

        return MessageFormat.format(str, params);
    }

    public String stringFormat(String textId, Object... params)
    {

        String str = getText(textId);
        if (Util.isEmpty(str)) return "";

        return String.format(str, params);
    }

    public String getText(String textId)
    {
        if (Util.isEmpty(textId)) return "";
        // An unknown id returns whatever the map returns, which for the default HashMap is null,
        // not "".
        return textMap.get(textId);
    }

    protected String toTrim(String str)
    {
        // Null becomes "" so callers can trim cell text without a null check.
        if (null == str) return "";
        return str.trim();
    }

    public String getEncoding()
    {
        return encoding;
    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    public Map<String, String> getTextMap()
    {
        return textMap;
    }

    public void setTextMap(Map<String, String> textMap)
    {
        this.textMap = textMap;
    }

    public Resource getI18nResource()
    {
        return i18nResource;
    }

    public void setI18nResource(Resource i18nResource)
    {
        this.i18nResource = i18nResource;
    }

    public String getLangName()
    {
        return langName;
    }

    public void setLangName(String langName)
    {
        this.langName = langName;
    }

}
