package kr.tordetor.jdbc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets NssTemplate read table, key and seqNo by reflection; a subclass of the
 * model inherits them.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface NssModel {
	String table();

	String key() default "";

	String seqNo() default "";
}
