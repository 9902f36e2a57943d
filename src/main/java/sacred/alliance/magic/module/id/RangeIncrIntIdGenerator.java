/*
 * Hands out int IDs from a fixed block owned by one server: with serverId s and rangeLength L, the
 * block is ((s-1)*L, s*L]. start() reads the largest ID already stored in that block from the
 * configured table and column, and sets the counter to it. After that, nextId() increments the
 * counter atomically without touching the database. All setters must be called before start(),
 * because the block bounds are computed only there. stop() only clears the started flag, and the
 * next start() reads the table again.
 */
package sacred.alliance.magic.module.id;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RangeIncrIntIdGenerator implements IdGenerator<Integer>{

	protected final Logger logger = LoggerFactory.getLogger(getClass());
	/**默认区间长度*/
	private static final int DEFAULT_RANGE_LENGTH=2000000;
	/**每个服务器的ID区间长度*/
	private int rangeLength=DEFAULT_RANGE_LENGTH;
	/**服务器ID*/
	private int serverId=Integer.MAX_VALUE;
	/**表名称*/
	private String tableName;
	/**PK 字段名称*/
	private String pkColumn;

	/** 数据源 */
	private DataSource dataSource;

	/**本服务器的当前ID区间下限*/
	private int minIdInt=0;
	/**本服务器的当前ID区间上限*/
	private int maxIdInt=0;
	/**本服务器的当前ID*/
	private AtomicInteger curIdSeq=new AtomicInteger(0);
	//是否已启动
	private AtomicBoolean started=new AtomicBoolean(false);
	//开始失败 错误信息
	private String startFailInfo="IdGenerator start failure";
	
	/**是否数字类型的pkColumn*/
	private boolean numberPkColumn=false;
	
	/**
	 * 设置pkColumn 的字段是否为数字类型
	 * @param numberPkColumn  true为数字类型,false为字符类型(查询时转换为数字),默认是false
	 */
	public void setNumberPkColumn(boolean numberPkColumn) {
		this.numberPkColumn=numberPkColumn;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer currentId() throws Exception {
		return curIdSeq.get();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getStatus() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer nextId() throws Exception {
		// Calls before a successful start(), or after stop(), are rejected.
		if(!started.get()){
			throw new GetIdFailException("getIdInt server shutdown");
		}
		// Example: serverId 3 and rangeLength 2000000 give bounds 4000000 and 6000000; with no
		// stored rows in that block, the first call returns 4000001.
		int id=curIdSeq.incrementAndGet();
		// The counter has already been incremented, so once the block is used up every later call
		// also throws.
		if(id>maxIdInt){
			throw new GetIdFailException("Array Index Out Of Bounds");
		}
		return id;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void start() throws Exception {
		// Only the first call after construction, stop() or a failed start reads the table. Later
		// calls return at once.
		if(!started.compareAndSet(false, true)){
			return;
		}
		//获取当前的ID
		try{
			if(!getCurrentId()){
				throw new RuntimeException(startFailInfo);
			}
		}catch(Exception e){
			started.set(false);
			throw e;
		}
	}
	
	/**
	 * 从表中查询ID
	 * @return
	 * @throws Exception
	 */
	private boolean getCurrentId() throws Exception{
		// Integer.MAX_VALUE is the field's initial value and means setServerId was never called.
		if(Integer.MAX_VALUE==serverId){
			startFailInfo=getClass().getSimpleName()+" serverId not init ";	
			return false;
		}
		// The bounds must be set before getMaxId(), which builds its WHERE clause from them.
		minIdInt=(serverId-1)*rangeLength;
		maxIdInt=serverId*rangeLength;
		int curInt=getMaxId();
		// The query only returns values up to maxIdInt, so reaching it means every ID in the block
		// is already taken.
		if(curInt>=maxIdInt){
			startFailInfo=getClass().getSimpleName()+" the id pool is full ";			
			return false;
		}
		// When the block has no stored rows the query gives 0, which is raised to the lower bound
		// so that the first ID issued is minIdInt+1.
		if(curInt<minIdInt){
			curInt=minIdInt;
		}
		curIdSeq.set(curInt);
		return true;
	}
	
	/**
	 * 查询数据库中表中最大ID
	 * @return
	 * @throws Exception
	 */
	private int getMaxId() throws Exception {
		StringBuffer buffer = new StringBuffer("");
		// For a character column the values are cast to signed integers, so max() and the range
		// test compare numbers rather than text.
		if(!numberPkColumn){
			buffer.append("select max(").append("cast("+pkColumn+" as SIGNED)");
			buffer.append(") from ").append(tableName);
			//匹配数字区间的范围
			buffer.append(" where ").append("cast("+pkColumn+" as SIGNED)");
			// The lower bound is exclusive, matching nextId(), which never issues minIdInt itself.
			buffer.append(" >").append(minIdInt);
			buffer.append(" and ").append("cast("+pkColumn+" as SIGNED)");
			buffer.append(" <=").append(maxIdInt);
		}else{
			buffer.append("select max(").append(pkColumn);
			buffer.append(") from ").append(tableName);
			
			//匹配数字区间的范围
			buffer.append(" where ").append(pkColumn);
			buffer.append(" >").append(minIdInt);
			buffer.append(" and ").append(pkColumn);
			buffer.append(" <=").append(maxIdInt);
		}
		Connection connection = null;
	    PreparedStatement statement = null;
	    ResultSet resultset = null;
	    int result =0;
	    try {
	    	connection =dataSource.getConnection();
	    	statement = connection.prepareStatement(buffer.toString());
	    	resultset = statement.executeQuery();
	    	// An aggregate query yields one row; when nothing matches, max() is SQL NULL and
	    	// getInt returns 0.
	    	if (resultset.next()) {
				result = resultset.getInt(1);
			}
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
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stop() throws Exception {
		// The counter and bounds stay as they are, but a later start() recomputes both from the
		// table.
		started.compareAndSet(true, false);
	}

	public void setRangeLength(int rangeLength) {
		this.rangeLength = rangeLength;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}
	
	public void setTableName(String tableName){
		this.tableName=tableName;
	}
	
	public void setPkColumn(String pkColumn){
		this.pkColumn=pkColumn;
	}
	
	public void setDataSource(DataSource dataSource){
		this.dataSource=dataSource;
	}
}
