/*
 * Runtime-visible class annotation that carries a path, "/" by default, and a description; because
 * it is @Inherited, subclasses of an annotated class report it too.
 */
package sacred.alliance.magic.channel.http.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface RequestMapping {

	String path() default "/";

	String desc() default "";
}
