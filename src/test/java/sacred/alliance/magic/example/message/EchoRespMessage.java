/*
 * Holds the echo reply's text and number as protobuf fields 1 and 2 under command id 102.
 */
package sacred.alliance.magic.example.message;

import com.baidu.bjf.remoting.protobuf.FieldType;
import com.baidu.bjf.remoting.protobuf.annotation.Protobuf;

import sacred.alliance.magic.core.Message;

/**
 * Example reply: the echoed text and the number plus one.
 */
public class EchoRespMessage extends Message {

	/**
	 * order is the protobuf field number used when encoding.
	 */
	@Protobuf(fieldType = FieldType.STRING, order = 1)
	private String text;

	@Protobuf(fieldType = FieldType.INT32, order = 2)
	private int number;

	/**
	 * Every constructor reaches this one, since the two-argument constructor calls this() first,
	 * so each reply carries command id 102.
	 */
	public EchoRespMessage() {
		this.commandId = 102;
	}

	public EchoRespMessage(String text, int number) {
		this();
		this.text = text;
		this.number = number;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}
}
