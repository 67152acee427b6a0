/*
 * Runtime-visible annotation for classes that attaches a required name and an optional key, empty
 * by default.
 */
package com.drarelia.analyticssdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 声明页面事件路径映射。
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PageRoute {
    String name();

    String key() default "";
}
