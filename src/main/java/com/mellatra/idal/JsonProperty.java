package com.mellatra.idal;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于描述类中字段JSON字段描述的自定义注解
 */
//确保本自定义注解只能添加在“字段”上
@Target({ElementType.FIELD})
//确保本自定义注解只能在运行时产生效用
@Retention(RetentionPolicy.RUNTIME)
//确保本自定义注解可以使用系统注解@Inherited修饰
@Inherited
//确保本自定义注解在执行javadoc操作时需要被系统注解@Documented修饰
@Documented
public @interface JsonProperty {
	/**
	 * 短描述
	 */
	String value() default "";
	
	/**
	 * 请求的Key
	 */
	String requestKey() default "";
}
