/*
 * Answers each EchoReqMessage with an EchoRespMessage whose text gets an "echo:" prefix and whose
 * number is one higher, so "hi", 1 gives "echo:hi", 2; int addition wraps at Integer.MAX_VALUE.
 */
package sacred.alliance.magic.example.action;

import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.action.ActionContext;
import sacred.alliance.magic.core.action.ActionSupport;
import sacred.alliance.magic.example.message.EchoReqMessage;
import sacred.alliance.magic.example.message.EchoRespMessage;

/**
 * Example action: answers "echo:" + text and number + 1.
 */
public class EchoAction extends ActionSupport<EchoReqMessage> {

	@Override
	public Message execute(ActionContext actionContext, EchoReqMessage message) {
		return new EchoRespMessage("echo:" + message.getText(), message.getNumber() + 1);
	}
}
