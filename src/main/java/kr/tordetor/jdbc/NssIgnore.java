/*
 * Marks a getter that NssTemplate.afterPropertiesSet leaves out of its mapped properties, so add
 * never inserts it.
 */
package kr.tordetor.jdbc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface NssIgnore {

}
