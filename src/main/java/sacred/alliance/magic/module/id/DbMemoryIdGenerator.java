/*
 * Generates string ids of the form prefix + three-character month code + fixed-width counter,
 * continuing from the largest matching id already stored in a database table. start() validates
 * the length and radix settings, computes the counter limit dayMax, derives the month code from
 * the clock and queries the table for the current counter. nextId() then increments that counter
 * in memory under a lock. When nextId() finds that the calendar day differs from the date recorded
 * at the last start(), it calls start() again, which recomputes the month code and re-reads the
 * counter from the table. dataSource, tableName, pkColumn, prefix and idStrLength must be
 * configured before start().
 */
package sacred.alliance.magic.module.id;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.sql.DataSource;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 嵌入DB的ID生成器 格式为[前缀][ttt][xxx...] ttt:3位36进制的月份序号(以2010年为基准)
 * xxx...:当前区间内按currentHex进制生成的序号
 * 
 */
public class DbMemoryIdGenerator implements IdGenerator<String>
{

    /**
     * Guards start() and nextId(). Being reentrant, it lets nextId() call start() while already
     * holding it.
     */
    private Lock lock = new ReentrantLock();

    /**
     * The radix-36 digit alphabet. Its length caps currentHex and is the radix of the month code.
     */
    private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";
    private static final int CHARS_LEN = CHARS.length();

    // 日期起始基准年
    private static final int ZERO_YEAR = 110;

    // 一年有12个月
    private static final int MONTHS_IN_YEAR = 12;

    // 默认的日期位字符串
    private static final String DEFAULT_TIME_SEQ = "000";

    /**
     * The last id returned by idGen(), or "" before any.
     */
    private String currentId = "";

    // 当前日期区间(位区间，也可以理解成前缀)
    private String currentTimeGen = "";

    // 当前日期区间的记录数值
    protected int currentIncrementer = 0;

    /**
     * Set whenever the month code is computed; nextId() compares it with the current time to
     * detect a day change.
     */
    private Date currentDate = new Date();

    /**
     * Zero padding for the counter, built on the first idGen() and reused afterwards.
     */
    private String sequence = null;

    // 当前日期区间的最大上限值
    private int dayMax = 0;

    /**
     * start() trims the prefix and turns null into "". The same text filters the stored ids in the
     * query, so existing ids must carry it.
     */
    private String prefix = ""; // id前缀

    /**
     * Must exceed 3, because the counter takes idStrLength - 3 characters, e.g. 5 with the default
     * 8.
     */
    private int idStrLength = 8; // 不含前缀的id长度(日期位+自增位)

    private DataSource dataSource;

    // 默认主键列名
    private String pkColumn = "id";

    /**
     * Spliced into the query text, so it must name the real table before start().
     */
    private String tableName = "table";

    // 设置当前是几进制的计数器，默认为36进制
    private int currentHex = CHARS_LEN;

    // 最小起始索引，确保递增的起始值
    private int startIndex = 0;

    public DbMemoryIdGenerator()
    {}

    public int getCurrentHex()
    {
        return currentHex;
    }

    public void setCurrentHex(int currentHex)
    {
        this.currentHex = currentHex;
    }

    public DataSource getDataSource()
    {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource)
    {
        this.dataSource = dataSource;
    }

    public String getPkColumn()
    {
        return pkColumn;
    }

    public void setPkColumn(String pkColumn)
    {
        this.pkColumn = pkColumn;
    }

    public String getTableName()
    {
        return tableName;
    }

    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }

    public int getStartIndex()
    {
        return startIndex;
    }

    public void setStartIndex(int startIndex)
    {
        this.startIndex = startIndex;
    }

    /**
     * 判断时间比较
     * 
     * @param srcDate
     * @param destDate
     * @return
     */
    private boolean sameDay(Date srcDate, Date destDate)
    {
        // Compares year, month and day of month only. A null date counts as a different day.
        if (null == srcDate) return false;

        if (null == destDate) return false;

        if (srcDate.getYear() != destDate.getYear()) return false;

        if (srcDate.getMonth() != destDate.getMonth()) return false;

        if (srcDate.getDate() != destDate.getDate()) return false;

        return true;

    }

    private String getDateTimeSeq()
    {
        Date date = new Date();
        currentDate = date;
        // getYear() counts from 1900, so subtracting 110 gives years since the base year, and a
        // clock earlier than that is rejected.
        int year = date.getYear() - ZERO_YEAR;

        if (year < 0) { throw new RuntimeException(" error sys time"); }

        int months = 0;

        // Example: getYear() 113 and getMonth() 2 give year 3 and months (3 - 1) * 12 + 2 = 26,
        // written in radix 36 as "q".
        if (year >= 1)
        {
            months = (year - 1) * MONTHS_IN_YEAR;
        }
        months = months + date.getMonth();
        String value = Integer.toString(months, CHARS_LEN);

        // Short codes are left-padded and only the last three characters kept, so "q" becomes
        // "000q" and then "00q".
        if (value.length() < DEFAULT_TIME_SEQ.length())
        {
            value = (DEFAULT_TIME_SEQ + value);
        }

        return value.substring(value.length() - DEFAULT_TIME_SEQ.length(), value.length());
    }

    public int getIdStrLength()
    {
        return idStrLength;
    }

    public void setIdStrLength(int idStrLength)
    {
        this.idStrLength = idStrLength;
    }

    public String currentId() throws Exception
    {
        return currentId;
    }

    public String nextId() throws Exception
    {
        lock.lock();
        try
        {
            Date now = new Date();
            // The first nextId() on a new day re-runs start(), refreshing the month code and the
            // counter from the database.
            if (!sameDay(currentDate, now))
            {
                start();
            }

            return idGen();

        }
        finally
        {
            lock.unlock();
        }
    }

    public void start() throws Exception
    {
        lock.lock();
        try
        {
            // 判断传入id生成长度是否满足DEFAULT_TIME_SEQ时间标志
            if (idStrLength <= DEFAULT_TIME_SEQ.length())
                throw new RuntimeException(" the idStrLenth must > " + DEFAULT_TIME_SEQ.length());

            // The radix may not exceed the 36-character alphabet.
            if (currentHex > CHARS_LEN)
                throw new RuntimeException(" the currentHex must in[1," + DEFAULT_TIME_SEQ.length()
                        + "]");

            // dayMax = currentHex^(idStrLength - DEFAULT_TIME_SEQ.length()) - 1
            int max = 1;
            // Computes dayMax = currentHex^(idStrLength - 3) - 1 in int arithmetic. With the
            // defaults, 36^5 = 60466176, so counters up to 60466175 are allowed; the settings must
            // keep this power within int range.
            for (int i = 0; i < (idStrLength - DEFAULT_TIME_SEQ.length()); i++)
            {
                max = max * currentHex;
            }

            if (null == prefix)
            {
                prefix = "";
            }
            else
            {
                prefix = prefix.trim();
            }

            dayMax = max - 1;
            // The month code is set first because the counter query filters stored ids by prefix +
            // month code.
            this.initCurrentTimeGen();
            this.initCurrentIncrementer();

        }
        finally
        {
            lock.unlock();
        }
    }

    public void stop() throws Exception
    {
    }

    /**
     * Matches only ids exactly prefix + idStrLength characters long that begin with prefix + month
     * code. For example, prefix "000", idStrLength 9 and code "00q" match 12-character ids
     * starting "00000q".
     */
    private String buildSql(String tableName, String pkColumn)
    {
        // select max(table_incrementIdColumn) from table_name where
        // length(table_incrementIdColumn)=idlen and table_incrementIdColumn like
        // startStr%;
        int idlen = prefix.trim().length() + idStrLength;
        String startStr = prefix.trim() + currentTimeGen.trim();

        StringBuffer buffer = new StringBuffer("");

        buffer.append("select max(").append(pkColumn);
        buffer.append(") from ").append(tableName);
        buffer.append(" where length(").append(pkColumn);
        buffer.append(")=").append(idlen);
        buffer.append(" and ").append(pkColumn);
        buffer.append(" like '");
        buffer.append(startStr);
        buffer.append("%'");

        return buffer.toString();
    }

    /**
     * 查询数据库中的自增ID对应的当前值
     * 
     * @param tableName
     * @param pkColumn
     * @return
     * @throws Exception
     */
    protected int getMaxIncrementer(String tableName, String pkColumn) throws Exception
    {

        // The same start string as in the query; its length is stripped from the found id before
        // parsing.
        String startStr = prefix.trim() + currentTimeGen.trim();

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultset = null;
        int result = 0;

        try
        {
            connection = dataSource.getConnection();
            statement = connection.prepareStatement(buildSql(tableName, pkColumn));
            resultset = statement.executeQuery();

            // An aggregate query returns one row even when nothing matches, holding SQL NULL,
            // which leaves result at 0.
            if (resultset.next())
            {
                String current = resultset.getString(1);
                if (null != current)
                {
                    // Parses the counter part in currentHex. For example, "00000q00001a" minus
                    // "00000q" leaves "00001a", which is 46 in radix 36.
                    result = Integer.parseInt(current.substring(startStr.length()), currentHex);
                }
            }

            // startIndex acts as a floor, so counting never resumes below it, even on an empty
            // table.
            return Math.max(result, startIndex);

        }
        catch (Exception ex)
        {
            // Errors propagate to start(), and the resources are still closed below, with each
            // close failure ignored.
            throw ex;
        }
        finally
        {
            if (null != resultset)
            {
                try
                {
                    resultset.close();
                }
                catch (SQLException e)
                {
                }
            }

            if (null != statement)
            {
                try
                {
                    statement.close();
                }
                catch (SQLException e)
                {
                }
            }

            if (null != connection)
            {
                try
                {
                    connection.close();
                }
                catch (SQLException e)
                {
                }
            }

        }

    }

    /**
     * 初始化当前的最大记录数
     * 
     * @throws Exception
     */
    protected void initCurrentIncrementer() throws Exception
    {

        // The next generated id uses this value + 1.
        currentIncrementer = getMaxIncrementer(tableName, pkColumn);
    }

    private void initCurrentTimeGen()
    {
        currentTimeGen = getDateTimeSeq();
    }

    /**
     * Worked example with idStrLength 8 and radix 36: counter 46 becomes "00000" + "1a", trimmed
     * to the last 5 characters "0001a", giving prefix + "00q" + "0001a".
     */
    protected String idGen()
    {
        currentIncrementer = currentIncrementer + 1;
        // The counter is incremented before the check, so once it passes dayMax every later call
        // throws as well, until start() re-reads the table.
        if (currentIncrementer > dayMax)
        { throw new RuntimeException("to many record num in current day"); }

        int timeGenLen = currentTimeGen.length();

        // The padding is idStrLength - 3 zeros; the substring below keeps only the rightmost
        // counter digits.
        if (null == sequence || 0 == sequence.trim().length())
        {
            String str = "";
            for (int i = 0; i < (idStrLength - timeGenLen); i++)
            {
                str = str + "0";
            }

            sequence = str;
        }
        String seq = sequence + Integer.toString(currentIncrementer, currentHex);
        seq = seq.substring(seq.length() - (idStrLength - timeGenLen), seq.length());

        String value = (prefix + currentTimeGen + seq);
        currentId = value;
        return value;

    }

    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    /**
     * Manual check: builds a generator from a Spring context's data source, starts it against one
     * table and then sleeps forever.
     */
    public static void main(String[] args) throws Exception
    {
        ApplicationContext ctx = new ClassPathXmlApplicationContext(new String[]
        { "spring/datasource.xml", "spring/sacred-prop.xml" });
        DataSource ds = (DataSource) ctx.getBean("dataSource");

        DbMemoryIdGenerator idgen = new DbMemoryIdGenerator();
        idgen.setDataSource(ds);
        idgen.setIdStrLength(9);
        idgen.setPrefix("000");
        idgen.setPkColumn("roleid");
        idgen.setTableName("sacred_role");
        idgen.start();

        while (true)
        {
            Thread.sleep(1000);
        }
    }

    /**
     * Ids produced here carry the configured prefix.
     */
    public boolean prefixSupport()
    {
        return true;
    }

    @Override
    public int getStatus()
    {
        return 0;
    }

}
