package tech.evronor.etp.apm;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解在一个类或者方法上面. 都使得改对象下的所有方法都不会被APM.
 *
 * <p>
 *     {@link APM}描述的都是 `有什么`, `APMIgnore`描述的是`不是什么`.<br><br>
 *     以下代码 `A.foo`不是APM的.<br><br>
 *     <pre><code>
 *         &#064;APM
 *         public class A{
 *         &#064;APMIgnore
 *         public void foo(){
 *         }
 *         }
 *     </code></pre>
 * </p>
 *
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface APMIgnore {
}
