/*
 * Scans packages on the class path for classes of a given type and loads them.
 */
package sacred.alliance.magic.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Finds classes on the class path at run time.
 */
public class RTSI {

	/**
	 * The concrete top-level and static nested classes under the given packages (and their
	 * sub-packages) that are assignable to type.
	 */
	@SuppressWarnings("rawtypes")
	public static Set<Class> findClass(List<String> pkgList, Class type) {
		// false turns off Spring's default @Component filters, so only the AssignableTypeFilter
		// below selects classes.
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new AssignableTypeFilter(type));
		Set<Class> classes = new HashSet<Class>();
		// A null list gives an empty set, and packages that overlap add each class only once
		// because the result is a set.
		if (null == pkgList) {
			return classes;
		}
		for (String pkg : pkgList) {
			for (BeanDefinition bd : scanner.findCandidateComponents(pkg)) {
				// Each found name is loaded with the default class loader; a class that cannot be
				// loaded makes resolveClassName throw IllegalArgumentException.
				classes.add(ClassUtils.resolveClassName(bd.getBeanClassName(), ClassUtils.getDefaultClassLoader()));
			}
		}
		return classes;
	}
}
