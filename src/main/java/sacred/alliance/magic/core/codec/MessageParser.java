package sacred.alliance.magic.core.codec;

import sacred.alliance.magic.core.Message;

/**
 * Converts between wire data and Message in both directions; toMessage returns null, rather than
 * throwing, for data that is not a valid message.
 */
public interface MessageParser<In, Out>
{
	/**
	 * 将字节数据转换成一个message对象
	 * @param data
	 * @return null 表示没有是一个合法的message
	 */
	public Message toMessage(In data) throws ParserException ;

	/**
	 * 将一个Message对象转换成字节数据
	 * @param message
	 * @return
	 */
	public Out fromMessage(Message message)	 throws ParserException;
	
	/**
	 * 初始化
	 *
	 */
	public void init() throws Exception;
	
	/**
	 * 返回该协议中长度在所有数据中的顺序
	 * 默认+1
	 * @return
	 */
	public int getPackLengthPlace();

	/**
	 * 返回该协议中长度在所有数据中的顺序
	 * 如果是固定长度协议，默认返回0
	 * @return
	 */
	public int getPackLengthPlace(In data);
	
	/**
	 * 根据协议长度数据返回长度
	 * @param length
	 * @return
	 */
	public Out getPackLengthData(int length);
	
	/**
	 * 返回转成string的内容
	 * @param msg
	 * @return
	 */
	public String toString(Message msg);
}
