package net.renberia.tool.excel;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 单元格 - 注解
 *
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ExcelField {

    /**
     * excel 中标题描述
     */
    String value() default "";

    /**
     * excel 显示格式
     */
    String format() default "";

    /**
     * 变量对应的中文，一一对应，这里只取最简单的对应关系。
     */
    boolean status() default false;

    /**
     * 计算表达式，生成值，可使用spring el表达式
     */
    String el() default "";

    /**
     * 排序值
     */
    int order() default 0;
}
