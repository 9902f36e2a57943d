/*
 * Keys the inherited table by HTTP path instead of unique(). It scans the packages for Action
 * subclasses and reads the path from each one's RequestMapping annotation. It then stores the
 * message class named as the first type argument of the action's generic superclass.
 */
package sacred.alliance.magic.codec.impl;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Set;

import sacred.alliance.magic.channel.http.annotation.RequestMapping;
import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.action.Action;
import sacred.alliance.magic.util.RTSI;

public class HttpRequestPathMessageMapping extends AutoLoadMessageMapping {
	@SuppressWarnings("rawtypes")
	@Override
	public void init() throws Exception {
		Set<Class> clazzSet = RTSI.findClass(this.pkgList, Action.class);
		for (Class actionClazz : clazzSet) {
			RequestMapping requestMapping = getRequestMapping(actionClazz);
			if (null == requestMapping) {
				logger.warn("the action set set RequestMapping, actionClass=" + actionClazz.getName());
				continue;
			}
			Type type = actionClazz.getGenericSuperclass();
			// Every annotated action must directly extend a parameterized type whose first
			// argument is a concrete class; otherwise this cast or the next one throws, and init
			// aborts.
			ParameterizedType pt = (ParameterizedType) type;
			@SuppressWarnings("unchecked")
			Class<Message> msgClazz = (Class<Message>) pt.getActualTypeArguments()[0];
			this.classMap.put(requestMapping.path(), msgClazz);
			if (logger.isDebugEnabled()) {
				logger.debug("load message: unique=" + requestMapping.path() + " clazz=" + msgClazz.getName());
			}
		}
	}

	@SuppressWarnings("rawtypes")
	private RequestMapping getRequestMapping(Class clazz) {
		// Returns the annotation, or null when the class lacks it, so that init skips the class
		// with a warning.
		Annotation annotation = clazz.getAnnotation(RequestMapping.class);
		if (null == annotation)
			return null;
		if (annotation instanceof RequestMapping) {
			return (RequestMapping) annotation;
		}
		return null;
	}
}
