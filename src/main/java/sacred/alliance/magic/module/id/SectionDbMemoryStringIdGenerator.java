/*
 * Keeps an in-memory queue of IDs reserved in blocks from a table that holds, per appId and
 * serverId, the last reserved sequence number (endId). start() checks the thresholds, reads endId,
 * builds a fixed-width server suffix and reserves the first block. nextId() takes an ID from the
 * queue and appends the suffix; when the queue runs low it either calls the subclass hook or
 * starts a background refill. stop() writes back the number just before the first unused queued
 * ID, so the next start resumes from there. Queue entries are bare sequence numbers in the chosen
 * radix, and the suffix is added only when an ID is handed out.
 */
package sacred.alliance.magic.module.id;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SectionDbMemoryStringIdGenerator implements IdGenerator<String>{

	protected final Logger logger = LoggerFactory.getLogger(getClass());
	//可用堆
	protected LinkedBlockingQueue<String> idPool=new LinkedBlockingQueue<String>();
	//本机器当前最大值
	private AtomicLong curIdSeq=new AtomicLong(0);
	//serverId
	private int serverId=Integer.MAX_VALUE;
	//appId 注意 这个是数据表的ID喔
	private int appId;
	//表名称
	private String tableName="idgen_string_id";

	/** 数据源 */
	private DataSource dataSource;
	//id子后缀长度
	private int subfixLength=2;
	//默认进制 36
	private int radix=36;
	//每次批量生成的ID数量
	private int scope=2000;
	//是否已启动
	private AtomicBoolean started=new AtomicBoolean(false);
	//子后缀
	private String subfix="";
	//开始失败 错误信息
	private String startFailInfo="SectionDbMemoryStringIdGenerator init fail";
	//create 限定大小
	private int createLimitSize=1500;
	//get  限定大小
	private int getLimitSize=400;
	
	/**
	 * True while a background refill runs, so lessCreateLimitSizeEvent starts at most one refill
	 * thread at a time.
	 */
	private AtomicBoolean createNow=new AtomicBoolean(false);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String currentId() throws Exception {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getStatus() {
		// Reports -1 while the queue holds getLimitSize entries or fewer, and 0 otherwise.
		if(idPool.size()<=getLimitSize){
			return -1;
		}
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String nextId() throws Exception {
		if(!started.get()){
			throw new GetIdFailException("getIdString server shutdown");
		}
		int size=idPool.size();
		// Below getLimitSize the subclass hook decides what to do; between getLimitSize and
		// createLimitSize a background refill is started. In both cases this call still polls, and
		// it fails only if the queue is empty.
		if(size<getLimitSize){
			lessGetLimitSizeEvent();
		}else if(size<createLimitSize){
			lessCreateLimitSizeEvent();
		}
		String id=idPool.poll();
		if(null==id){
			throw new GetIdFailException("getIdString failure");
		}
		// Example with serverId 5, radix 36 and subfixLength 2: the queued entry "1" is returned
		// as "105".
		return id + subfix;
	}
	
	//小于最小限定大小事件
	public abstract void lessGetLimitSizeEvent();
	
	private void lessCreateLimitSizeEvent(){
		// The flag is cleared in finally, so a failed refill does not block later ones.
		if(createNow.compareAndSet(false, true)){
			new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						createId();
					} catch (Exception e) {
						logger.error("lessCreateLimitSizeEvent createId error",e);
					}finally{
						createNow.set(false);
					}
				}
			}).start();
		}
	}
	
	private boolean createId() throws Exception{
		// endId is written before any ID enters the queue, so every queued ID is already covered
		// by the stored end. Example: starting from 0 with scope 2000, the table gets 2000 and the
		// queue gets "1" through "1jk".
		long curMax=curIdSeq.get()+scope;
		updateData(curMax);
		for(int i=0;i<scope;i++){
			long id=curIdSeq.incrementAndGet();
			String newId=Long.toString(id,radix);
			idPool.add(newId);
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void start() throws Exception {
		if(!started.compareAndSet(false, true)){
			return;
		}
		// A failed start leaves it stopped, so a later start tries again.
		try{
			// Requires getLimitSize < createLimitSize < scope, so a single fresh block lifts the
			// queue past createLimitSize.
			if(getLimitSize<createLimitSize && createLimitSize<scope){
				//获取当前的最大ID
				if(!getCurrentId()){
					throw new RuntimeException(startFailInfo);
				}
				// Example: serverId 1300 in radix 36 is "104", longer than the default width of 2,
				// so start fails; serverId 5 becomes "05" after padding.
				subfix=Integer.toString(serverId,radix);
				int len=subfix.length();
				if(subfixLength<len){
					startFailInfo="the serverId error,serverId="+serverId;
					throw new RuntimeException(startFailInfo);
				}
				int append=subfixLength-len;
				for(int i=0;i<append;i++){
					subfix="0"+subfix;
				}
				createId();
				return;
			}
			throw new RuntimeException("config error,scope > createLimitSize > getLimitSize");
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
		if(Integer.MAX_VALUE==serverId){
			startFailInfo="the serverId not init";
			return false;
		}
		// With no row for this appId and serverId, max() is NULL and read as 0, so the sequence
		// starts at 0 and updateData later inserts the row.
		curIdSeq.set(getMaxId());
		return true;
	}
	
	private Long getMaxId() throws Exception {
		StringBuffer buffer = new StringBuffer("");
		buffer.append("select max(").append("cast(endId as SIGNED)");
		buffer.append(") from ").append(tableName);
		// One table row per appId and serverId pair holds that pair's reserved end.
		buffer.append(" where appId = ").append(appId).append(" and serverId = ").append(serverId);
		Connection connection = null;
	    PreparedStatement statement = null;
	    ResultSet resultset = null;
	    long result =0;
	    try {
	    	connection =dataSource.getConnection();
	    	statement = connection.prepareStatement(buffer.toString());
	    	resultset = statement.executeQuery();
	    	if (resultset.next()) {
				result = resultset.getLong(1);
			}else{
				initData(0);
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
		if(!started.compareAndSet(true, false)){
			return;
		}
		// While a refill is running, stop keeps the end that the refill wrote, and the queued IDs
		// below it are not written back.
		if(createNow.get()){
			return;
		}
		long endLongId=curIdSeq.get();
		String end=idPool.poll();
		if(null!=end){
			// poll removes the next unused ID and its value minus one is stored; for example "a"
			// (10) stores 9, and the next start resumes at 10.
			endLongId=Long.parseLong(end, radix)-1;
		}
		updateData(endLongId);		
	}
	
	private void initData(long endId) throws Exception{
		StringBuffer buffer = new StringBuffer("");
		buffer.append("insert into ").append(tableName).append("(appId,serverId,endId)");
		buffer.append(" values").append(" (");
		buffer.append(appId).append(",");
		buffer.append(serverId).append(",");
		buffer.append(endId).append(")");
		recoredData(buffer.toString());
	}
	
	private void updateData(long endId) throws Exception{
		StringBuffer buffer = new StringBuffer("");
		buffer.append("update ").append(tableName);
		buffer.append(" set ");
		buffer.append("endId=").append(endId);
		buffer.append(" where serverId=").append(serverId).append(" and ");
		buffer.append("appId=").append(appId);
		int result=recoredData(buffer.toString());
		// No existing row matched, so a row for this appId and serverId is inserted with the same
		// end.
		if(result<=0){
			initData(endId);
		}
	}
	
	private int recoredData(String sql)throws Exception{
		Connection connection = null;
	    PreparedStatement statement = null;
	    ResultSet resultset = null;
	    try {
	    	connection =dataSource.getConnection();
	    	statement = connection.prepareStatement(sql);
	    	// Returns the number of affected rows, which updateData uses to choose between update
	    	// and insert.
	    	return statement.executeUpdate();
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

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}
	
	public void setTableName(String tableName){
		this.tableName=tableName;
	}
	
	public void setDataSource(DataSource dataSource){
		this.dataSource=dataSource;
	}

	/**
	 * 不设置 默认2位
	 * @param subfixLength
	 */
	public void setSubfixLength(int subfixLength) {
		this.subfixLength = subfixLength;
	}

	/**默认36*/
	public void setRadix(int radix) {
		this.radix = radix;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public void setCreateLimitSize(int createLimitSize) {
		this.createLimitSize = createLimitSize;
	}

	public void setGetLimitSize(int getLimitSize) {
		this.getLimitSize = getLimitSize;
	}

}
