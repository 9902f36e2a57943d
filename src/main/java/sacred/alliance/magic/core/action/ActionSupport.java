/*
 * Base for typed actions. The untyped execute passes the context's message to the typed execute as
 * M, logs any exception and returns null in its place.
 */
package sacred.alliance.magic.core.action;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sacred.alliance.magic.core.Message;

/**
 * 适配器类
 */
public abstract class ActionSupport<M extends Message> implements Action {

	protected final Logger logger = LoggerFactory.getLogger(getClass());


	public Message execute(ActionContext actionContext) {
		try {
			// M is erased, so this cast checks nothing; a message of the wrong type fails inside
			// the subclass override and is caught below.
			return execute(actionContext, (M) actionContext.getMessage());
		} catch (Exception ex) {
			logger.error("", ex);
		}
		return null;
	}

	public abstract Message execute(ActionContext actionContext, M message);
}
