package valvadex.agent.api.weaving;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a weaving template. Its name is the target class ("class"), or the super class or an
 * interface of the targets ("super", "interface"); "ignore" drops it. prefix, in dotted or slash
 * form, limits a super or interface match to class names that start with it.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Weaving {
	/**
	 * The default "class" means the annotation's name is the target class itself.
	 */
	String match() default "class";

	/**
	 * In dotted or slash form, as the class doc says.
	 */
	String prefix() default "";
}
