/*
 * Loads one language's texts from a sheet of an .xls workbook, read with jxl, into the inherited
 * textMap. start() checks that the resource, key column name, language name and sheet name are
 * set, and opens the workbook with the configured encoding. It then finds the key and language
 * columns by their header text in row 0 and copies each data row into textMap. start() must run
 * before lookups return anything, and it adds to the map without clearing it.
 */
package sacred.alliance.magic.module.i18n;

import java.io.File;
import java.util.Map;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;

import org.springframework.core.io.FileSystemResource;

import sacred.alliance.magic.util.Util;

public class DefaultLanguageHandler extends AbstractLanguageHandler
{
    // excel key字段名称
    private String keyName = "textId";

    // sheet名称
    private String sheetName = "i18n";

    // 第一个数据所在的行号
    private int firstDataRow = 2;

    /**
     * Manual check: loads a sheet from a fixed path for the "cn" column and prints every key=value
     * pair.
     */
    public static void main(String[] args) throws Exception
    {
        DefaultLanguageHandler h = new DefaultLanguageHandler();
        h.setI18nResource(new FileSystemResource("/data/share/i18n.xls"));
        h.setLangName("cn");
        h.start();

        Map<String, String> map = h.getTextMap();
        for (String k : map.keySet())
        {
            System.out.println(k + "=" + map.get(k));
        }

    }

    public void setArgs(Object args)
    {
    }

    public void start()
    {
        if (null == i18nResource)
        {
            throw new RuntimeException("the i18nResource is null");
        }

        if (Util.isEmpty(keyName))
        {
            throw new RuntimeException("the keyName is null");
        }

        if (Util.isEmpty(langName))
        {
            throw new RuntimeException("the langName is null");
        }
        if (Util.isEmpty(sheetName))
        {
            throw new RuntimeException("the sheetName is null");
        }

        Workbook book = null;
        try
        {
            // getFile() requires the resource to resolve to a file in the file system.
            File file = i18nResource.getFile();

            WorkbookSettings workbookSettings = new WorkbookSettings();

            // The configured encoding, ISO-8859-1 by default, is handed to jxl for decoding the
            // workbook's text.
            workbookSettings.setEncoding(encoding);
            book = Workbook.getWorkbook(file, workbookSettings);

            // 按名称获取工作表
            Sheet rs = book.getSheet(sheetName);
            int totalRows = rs.getRows();
            int totalCols = rs.getColumns();

            int keyIndex = -1;
            int langIndex = -1;

            // 查找关键字列索引和当前语言name列索引
            Cell cell = null;
            String colName = null;
            // Scans the header row (row 0). Cell text is trimmed before comparing, and if a header
            // name repeats, the rightmost matching column wins.
            for (int col = 0; col < totalCols; col++)
            {
                colName = toTrim(rs.getCell(col, 0).getContents());
                if (Util.isEmpty(colName))
                {
                    continue;
                }

                // Because of the else-if, a keyName equal to langName only sets keyIndex, so the
                // check below fails.
                if (colName.equals(keyName))
                {
                    keyIndex = col;
                }
                else if (colName.equals(langName))
                {
                    langIndex = col;
                }
            }

            // Both columns are required, since without either no row can be mapped.
            if (-1 == keyIndex || -1 == langIndex)
            {
                throw new RuntimeException("load i18n error not have col named[" + getKeyName()
                        + "," + getLangName() + "]");
            }

            // Rows are zero-based, so the default firstDataRow of 2 skips row 1 as well as the
            // header row.
            for (int row = firstDataRow; row < totalRows; row++)
            {
                cell = rs.getCell(keyIndex, row);
                String textId = toTrim(cell.getContents());
                // Rows with a blank key are skipped; keys are trimmed but values are kept exactly
                // as written.
                if (Util.isEmpty(textId)) continue;

                Cell langCell = rs.getCell(langIndex, row);

                String langValue = langCell.getContents();

                if (null == langValue) langValue = "";

                // A later row with the same key overwrites the earlier one, and keys left from a
                // previous start() stay in the map.
                textMap.put(textId, langValue);
            }

        }
        catch (Exception e)
        {
            // Every failure, including the missing-column check above, is rethrown wrapped as
            // "load i18n error".
            throw new RuntimeException("load i18n error", e);
        }
        finally
        {
            // The workbook is closed whether loading succeeded or failed.
            if (book != null)
            {
                book.close();
            }
        }
    }

    public void stop()
    {
    }

    public String getSheetName()
    {
        return sheetName;
    }

    public void setSheetName(String sheetName)
    {
        this.sheetName = sheetName;
    }

    public String getKeyName()
    {
        return keyName;
    }

    public void setKeyName(String keyName)
    {
        this.keyName = keyName;
    }

}
