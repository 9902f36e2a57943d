/*
 * Lets one DbMemoryIdGenerator counter span several tables. The counter resumes above the largest
 * matching id found in any table listed in tablePkColumns, so newly generated ids stay above the
 * ids already stored in every one of them.
 */
package sacred.alliance.magic.module.id;

import java.util.Iterator;
import java.util.Map;

/**
 * 基于多表的ID生成器
 * 
 */
public class MultiDbMemoryIdGenerator extends DbMemoryIdGenerator
{

    /**
     * Maps each table name to its id column, and must be set before start(). The inherited
     * tableName and pkColumn are not queried.
     */
    private Map<String, String> tablePkColumns = null;

    public Map<String, String> getTablePkColumns()
    {
        return tablePkColumns;
    }

    public void setTablePkColumns(Map<String, String> tablePkColumns)
    {
        this.tablePkColumns = tablePkColumns;
    }

    /**
     * 初始化当前的最大记录数
     * 
     * @throws Exception
     */
    protected void initCurrentIncrementer() throws Exception
    {
        // Each table is queried with the same prefix and month code, and each result is already
        // floored at startIndex.
        int max = Integer.MIN_VALUE;
        for (Iterator<Map.Entry<String, String>> it = tablePkColumns.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry<String, String> entry = it.next();
            max = Math.max(max, getMaxIncrementer(entry.getKey(), entry.getValue()));
        }

        currentIncrementer = max;
    }

}
