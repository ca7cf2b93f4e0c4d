/*
 * Runtime annotation for handler methods or classes; XssInterceptor copies its input, output and
 * value into XssHolder, where a true flag means that side is ignored rather than escaped.
 */
package tech.evronor.etp.web.xss;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Xss 过滤忽略工具
 * <p>
 * 忽略输入过滤或忽略输出过滤或只过滤特定的参数，不填表示全部过滤
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface XssIgnore {

    boolean input() default true;

    boolean output() default true;

    /**
     * 过滤参数，不填表示全部过滤
     *
     * @return 参数名
     */
    String[] value() default {};

}
