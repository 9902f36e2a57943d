/*
 * Builds string IDs whose numeric value packs a server prefix into the high bits and a per-server
 * counter into the low leftBitNum bits. start() finds the largest stored ID in this prefix's block
 * and keeps its low bits as the counter. nextId() then increments that counter under a lock and
 * returns the packed value in decimal. The prefix, bit count, table and column must be set before
 * start().
 */
package sacred.alliance.magic.module.id;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.sql.DataSource;

public class SectionDbMemoryIntIdGenerator implements IdGenerator<String>{

	private static int LEFT_BIT_NUM=23;
	//自增量占用的低位位数
	private int leftBitNum=LEFT_BIT_NUM;
	/** 锁 */
	private Lock lock = new ReentrantLock();
	//自增量上限
	private int maxIncrementer=(int) Math.pow(2, leftBitNum)-1;
	//自增量最小值
	private int minIncrementer=0;
	//高位
	private int hight =0;
	//当前id
	private String currentId="";
	//当前自增量
	private int currentIncrementer=0;
	//服务器ID前缀(数字字符串)
	private String prefix="000";

	/** 数据源 */
	private DataSource dataSource;
	
	private String pkColumn="id";
	
	private String tableName="table";
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String currentId() throws Exception {
		return currentId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String nextId() throws Exception {
		try {
			// The lock serializes counter updates with each other and with start().
			lock.lock();
			return idGen();
		} finally {
			lock.unlock();
		}
	}
	
	public boolean prefixSupport(){
		return true;
	}
	
	
	/**
	 * 用于指定服务器ID
	 * @param prefix 数字字符串,如 12 或者010
	 */
	public void setPrefix(String prefix){
		this.prefix=prefix;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void start() throws Exception {
		lock.lock();
		try {
			maxIncrementer=(int) Math.pow(2, leftBitNum)-1;
			initCurrentIncrementer();
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stop() throws Exception {
		
	}
	
	/**
	 * 获取数据库中最大当前可用自增量
	 */
	private void initCurrentIncrementer() throws Exception{
		// A prefix that is not a decimal integer makes parseInt throw, so start() fails.
		int regionIntId=Integer.parseInt(prefix);
		// Example: prefix "3" with 23 bits gives hight 25165824 and a block from 25165824 to
		// 33554431.
		hight=regionIntId << leftBitNum;
		int maxValue=hight | maxIncrementer;
		int minValue=hight | minIncrementer;
		
		StringBuffer buffer = new StringBuffer("");
		buffer.append("select max(").append("cast("+pkColumn+" as SIGNED)");
		buffer.append(") from ").append(tableName);
		//匹配数字区间的范围
		buffer.append(" where ").append("cast("+pkColumn+" as SIGNED)");
		buffer.append(" >=").append(minValue);
		buffer.append(" and ").append("cast("+pkColumn+" as SIGNED)");
		buffer.append(" <=").append(maxValue);
		Connection connection = null;
	    PreparedStatement statement = null;
	    ResultSet resultset = null;
	    int result =0;
	    try {
	    	connection =dataSource.getConnection();
	    	statement = connection.prepareStatement(buffer.toString());
	    	resultset = statement.executeQuery();
	    	if (resultset.next()) {
				result = resultset.getInt(1);
				// Masking keeps only the counter part: a stored max of 25165830 gives 6, so the
				// next ID is 25165831. When nothing matches, the NULL max is read as 0.
				result=result&maxIncrementer;
			}
	    	currentIncrementer=result;
	    } catch (Exception ex) {
	       throw ex;
	    } finally {
	        if (null != resultset) {
	        	try {
					resultset.close();
				} catch (SQLException e) {
				}
	        }
	        if (null != statement) {
	        	try {
					statement.close();
				} catch (SQLException e) {
				}
	        }
	        if (null != connection) {
	        	try {
					connection.close();
				} catch (SQLException e) {
				}
	        }
	    }
	}
	
	private String idGen(){
		// The increment comes first, so counter value 0, the bare prefix value, is never issued.
		currentIncrementer++;
		// The counter keeps growing on each call, so once it passes the limit every later call
		// throws.
		if(currentIncrementer>maxIncrementer){
			throw new RuntimeException("too many ids");
		}
		String value=String.valueOf(hight | currentIncrementer);
		currentId=value;
		return value;
	}

	/**
	 * 自增量占用的位数 默认23位  8m 个ID
	 * @param leftBitNum
	 */
	public void setLeftBitNum(int leftBitNum){
		this.leftBitNum=leftBitNum;
	}
	
	public void setDataSource(DataSource dataSource){
		this.dataSource=dataSource;
	}
	
	public void setPkColumn(String pkColumn){
		this.pkColumn=pkColumn;
	}
	
	public void setTableName(String tableName){
		this.tableName=tableName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getStatus() {
		return 0;
	}
}
