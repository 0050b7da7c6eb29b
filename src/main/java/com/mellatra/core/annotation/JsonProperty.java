/*
 * Runtime-retained field annotation that holds a JSON key, a deprecation marker and a request
 * parameter key for reflective code; each defaults to an empty string.
 */
package com.mellatra.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonProperty {

	/**
	 * json 字段
	 */
	String value() default "";
	/**
	 * 标记为过时
	 */
	String deprecated() default "";
	
	/**
	 * 请求参数Key
	 */
	String requestKey() default "";
}
