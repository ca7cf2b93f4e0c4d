/*
 * Subclass of AspectJExpressionPointcut that adds only a serialVersionUID; expression handling and
 * matching come from the parent.
 */
package tech.evronor.etp.apm;

import org.springframework.aop.aspectj.AspectJExpressionPointcut;

public class APMPointcut extends AspectJExpressionPointcut {
    private static final long serialVersionUID = 1L;

}
