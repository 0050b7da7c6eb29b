/*
 * Runtime-retained field annotation that gives reflective code mapping data: property name,
 * identity and primary-key flags, length and database column name, defaulting to empty, false or
 * 0.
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
public @interface DbColumn {

	/**
	 * 表字段（属性名）
	 */
	String value() default "";
	
	/**
	 * 是否为自增字段
	 */
	boolean IsIdentity() default false;
	
	boolean IsPrimaryKey() default false;
	
	/**
	 *字段长度
	 */
	int length() default 0;
	
	/**
	 * 对应数据库字段名
	 */
	String Column() default "";
}
