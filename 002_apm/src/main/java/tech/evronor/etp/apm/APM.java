package tech.evronor.etp.apm;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解在一个类或者方法上面. 都能让APM起作用.
 *
 * <table border="1" style="border-collapse:collapse">
 *     <thead>
 *         <tr><th>注解位置</th><th>生效范围</th></tr>
 *     </thead>
 *     <tbody>
 *         <tr><td>类</td><td>该类下的所有公共方法</td></tr>
 *         <tr><td>方法</td><td>该方法</td></tr>
 *     </tbody>
 * </table>
 *
 * 实际使用:
 * <pre><code>
 *     public class XYService{
 *         &#064;APM
 *         public void foo(){
 *         }
 *         public void bar(){
 *         }
 *     }
 * </code></pre>
 * 上面的示例改成下面的代码, 也是同样的效果
 * <pre><code>
 *     &#064;APM
 *     public class XYService{
 *         public void foo(){
 *         }
 *         public void bar(){
 *         }
 *     }
 * </code></pre>
 * 同样的如果注解到了类上, 其中的方法想要变成部分方法不被APM, 能够通过{@link APMIgnore}来实现.
 *
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface APM {


}
