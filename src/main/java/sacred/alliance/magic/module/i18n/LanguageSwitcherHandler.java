/*
 * Serves texts in several languages, choosing on each call by the language the current thread set
 * in LanguageManager. start() scans one directory, given by filePath or else by i18nResource, and
 * loads every .txt file into its own key-value map under a language name taken from the file name.
 * Lookups pick the thread's map, fall back to defaultLanguage when that language was not loaded,
 * and then format the found text with MessageFormat or String.format. start() must complete before
 * any lookup; until then no map is found and lookups return "".
 */
package sacred.alliance.magic.module.i18n;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.io.Resource;

import sacred.alliance.magic.util.Util;

/**
 * 语言切换处理器
 * 
 * 格式必须是 语言简称，不带任何,不区分大小写（比如："zh-cn"、"en_us" 或 "zh-CN"）
 * 
 */
public class LanguageSwitcherHandler implements LanguageHandler
{

    // 语言文件后缀
    private static final String DOT_TXT = ".txt";

    // txt文件编码
    private String encoding = "UTF-8";

    // 默认语言
    private String defaultLanguage = "zh-cn";

    // txt文件保存的目录
    private Resource i18nResource;

    // txt文件保存的目录路径，非空时优先于i18nResource
    private String filePath = "";

    // 多语言的内容 <语言名称，<字符串Id，内容>> 比如<zh-cn,<UL001,中文>>
    private Map<String, Map<String, String>> languageTextMap = new HashMap<String, Map<String, String>>();

    /**
     * 根据当前线程的语言，获取指定的字符串内容对应的Map
     * 
     * @return
     */
    private Map<String, String> getLangTextMap()
    {

        // The name comes back lowercased or null. A null or unloaded name takes the default
        // branch, so defaultLanguage must be given in lower case to match the loaded keys.
        String langName = LanguageManager.getLangName();

        if (!languageTextMap.containsKey(langName))
        {
            // 如果当前语言没有，则取默认语言
            return languageTextMap.get(defaultLanguage);
        }

        return languageTextMap.get(langName);
    }

    @Override
    public String getText(String textId)
    {
        if (Util.isEmpty(textId)) return "";

        Map<String, String> textMap = getLangTextMap();
        // No map for the language, or an empty file, yields "". A key missing from a loaded map
        // yields null from the HashMap.
        if (null == textMap || 0 == textMap.size()) return "";

        return textMap.get(textId);
    }

    @Override
    public String messageFormat(String textId, Object... params)
    {
        // Uses MessageFormat syntax, e.g. "{0} wins" with "Bob" gives "Bob wins".
        String str = getText(textId);
        if (Util.isEmpty(str)) return "";
        return MessageFormat.format(str, params);
    }

    @Override
    public String stringFormat(String textId, Object... params)
    {
        // Uses String.format syntax, e.g. "%d gold" with 5 gives "5 gold".
        String str = getText(textId);
        if (Util.isEmpty(str)) return "";
        return String.format(str, params);
    }

    public String getEncoding()
    {
        return encoding;
    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public String getDefaultLanguage()
    {
        return defaultLanguage;
    }

    public void setDefaultLanguage(String defaultLanguage)
    {
        this.defaultLanguage = defaultLanguage;
    }

    public Resource getI18nResource()
    {
        return i18nResource;
    }

    public void setI18nResource(Resource i18nResource)
    {
        this.i18nResource = i18nResource;
    }

    @Override
    public void start()
    {
        try
        {

            File path = null;

            // A non-empty filePath takes precedence, and the chosen path must be a directory
            // because its entries are listed below.
            if (!Util.isEmpty(filePath))
            {
                path = new File(filePath);
            }
            else if (null != i18nResource)
            {
                path = i18nResource.getFile();
            }
            else
            {
                throw new RuntimeException("the filePath and relativeClassPath is null.");
            }

            File[] files = path.listFiles();

            // Subdirectories and files without the .txt suffix are ignored.
            for (File file : files)
            {
                // 只读取文件
                if (!file.isFile())
                {
                    continue;
                }

                String fileName = file.getName();
                if (!fileName.endsWith(DOT_TXT))
                {
                    continue;
                }

                String langName = analysisLangName(fileName);
                if (Util.isEmpty(langName))
                {
                    throw new RuntimeException("load i18n txt exception : fileName = " + fileName);
                }

                // Two files that reduce to the same lowercased language name, such as text_EN.txt
                // and msg_en.txt, stop loading rather than one replacing the other.
                if (languageTextMap.containsKey(langName))
                {
                    throw new RuntimeException("load i18n txt langName is repeat : langName = "
                            + langName);
                }

                // 读文件内容
                Map<String, String> contentMap = loadFileContent(file);
                languageTextMap.put(langName, contentMap);
            }
        }
        catch (Exception e)
        {
            // Any failure, including a bad or duplicate file name, aborts start() wrapped with
            // this class name; maps loaded before it stay in languageTextMap.
            throw new RuntimeException(this.getClass().getName() + ".start error: ", e);
        }
    }

    /**
     * 抽取语言名称
     * 
     * @param fileName
     * @return
     */
    private String analysisLangName(String fileName)
    {
        // Takes the part after the last underscore and cuts it at its first dot, e.g.
        // "text_zh-CN.txt" -> "zh-CN.txt" -> "zh-cn". A name without underscores, like "en.txt",
        // gives "en", while "text_en_us.txt" leaves only "us".
        String[] arrs = fileName.split("_");

        int size = arrs.length;
        if (size <= 0)
        {
            return null;
        }

        String[] strs = arrs[size - 1].split("\\.");

        // 语言名称统一用小写
        return strs[0].toLowerCase();
    }

    private Map<String, String> loadFileContent(File file)
    {

        BufferedReader br = null;
        try
        {
            Map<String, String> contentMap = new HashMap<String, String>();

            // The whole file is decoded with the configured encoding, UTF-8 by default.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), getEncoding()));
            for (String line = br.readLine(); line != null; line = br.readLine())
            {
                // Blank lines, and lines that start with # after trimming, are skipped as
                // comments.
                if (null == line || line.trim().startsWith("#") || line.trim().length() <= 0)
                {
                    continue;
                }

                // The limit of 2 splits only at the first '=', so values may contain '='. For
                // example, "A01 = x=1" gives key "A01" and value " x=1" with its leading space
                // kept.
                String[] strs = line.split("=", 2);

                if (null == strs) continue;

                String key = strs[0].trim();

                String value = "";
                // A line without '=' maps its trimmed text to an empty value.
                if (strs.length >= 2)
                {
                    value = strs[1];
                }

                // A repeated key keeps the value from the later line.
                contentMap.put(key, value);
            }
            return contentMap;
        }
        catch (Exception e)
        {
            throw new RuntimeException("load i18n txt error: ", e);
        }
        finally
        {
            // Close failures are ignored so they cannot replace the result or the original error.
            if (null != br)
            {
                try
                {
                    br.close();
                }
                catch (Exception e)
                {

                }
            }
        }
    }

    @Override
    public void setArgs(Object args)
    {
    }

    @Override
    public void stop()
    {
    }

}
