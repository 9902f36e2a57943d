package sacred.alliance.magic.module.i18n;

import sacred.alliance.magic.core.Service;

/**
 * 语言切换和读取模块接口
 * 
 */
public interface LanguageHandler extends Service
{

    /**
     * 格式串化
     * 
     * @param textId
     * @param params
     * @return
     */
    public String messageFormat(String textId, Object... params);

    /**
     * 读取语言文本
     * 
     * @param textId
     * @return
     */
    public String getText(String textId);

    /**
     * 格式化字符串
     * 
     * @param textId
     * @param params
     * @return
     */
    public String stringFormat(String textId, Object... params);

}
