/*
 * Binds the etp.exception properties: the enable switch and the WeChat Work listener settings.
 */
package tech.evronor.etp.starter.exception;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.boot.context.properties.ConfigurationProperties;

import tech.evronor.etp.starter.WechatWork;

@ConfigurationProperties("etp.exception")
@EqualsAndHashCode
@Data
public class GlobalExceptionHandlerConfigurationProerties {

    private boolean enabled = true;



    /**
     * Initialized eagerly, so getListener().getWechat() never returns null even when no listener
     * property is set.
     */
    private Listener listener = new Listener();

    /**
     * 异常处理事件
     */
    @Data
    public class Listener {

        WechatWork wechat = new WechatWork();
    }
}
