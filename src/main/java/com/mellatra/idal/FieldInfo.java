/*
 * Field annotation kept at run time so reflection can read it, holding a description, length,
 * column name, and primary-key and identity flags that default to FALSE.
 */
package com.mellatra.idal;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于描述类中字段意义的自定义注解类型实例
 */
//确保本自定义注解只能添加在“字段”上
@Target({ElementType.FIELD })
//确保本自定义注解只能在运行时产生效用
@Retention(RetentionPolicy.RUNTIME)
//确保本自定义注解可以使用系统注解@Inherited修饰
@Inherited
//确保本自定义注解在执行javadoc操作时需要被系统注解@Documented修饰
@Documented
public @interface FieldInfo {
	/**
	 * 短描述
	 */
	String value() default "";

	/**
	 * 字段长度
	 */
	int Length() default 0;

	/**
	 * 列映射
	 */
	String Column() default "";

	/**
	 * 是否是主键
	 */
	Boolean IsPrimaryKey() default Boolean.FALSE;

	/**
	 * 是否为标识列
	 */
	Boolean IsIdentity() default Boolean.FALSE;

	/**
	 * 布尔型定义
	 */
	public static enum Boolean {
		/**
		 * A nested enum is used for the flags because annotation members cannot have the wrapper
		 * type java.lang.Boolean; inside this annotation the name Boolean means this enum.
		 */
		TRUE, FALSE
	}

}
