/*
 * Binds the etp.apm properties that APMConfiguration reads: user checking and its exempt paths,
 * user-agent parsing, the pointcut choice and listener settings. Every nested object starts with
 * defaults, so unset properties still give a complete tree.
 */
package tech.evronor.etp.starter.apm;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.nutz.lang.Lang;
import org.springframework.boot.context.properties.ConfigurationProperties;

import tech.evronor.etp.apm.event.audit.Policy;
import tech.evronor.etp.starter.WechatWork;

@Data
@ConfigurationProperties("etp.apm")
public class APMConfigurationProerties {
    private boolean enabled = true;
    private boolean userCheck = false;
    /**
     * Empty by default, so when user checking is on no path is exempt.
     */
    private List<String> ignoresUserPaths = Lang.list();
    private boolean parseUserAgent = true;

    private Pointcut pointcut = new Pointcut();

    private Listener listener = new Listener();

    @Data
    public static class Listener {
        WechatWork wechat = new WechatWork();
        boolean defaultLogEnabled = true;
        /**
         * Built through the builder so the defaults declared in Audit (disabled, MONTH policy)
         * apply.
         */
        Audit audit = Audit.builder().build();
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Audit {
        @Builder.Default
        boolean enabled = false;

        @Builder.Default
        Policy policy = Policy.MONTH;
    }

    @Data
    public static class Pointcut {
        Mode mode = Mode.REST_CONTROLLER;
        String execution;

        @Getter
        @AllArgsConstructor
        public enum Mode {
            REST_CONTROLLER("@within(org.springframework.web.bind.annotation.RestController)"),
            APM("@within(tech.evronor.etp.apm.APM) || @annotation(tech.evronor.etp.apm.APM)"),
            /**
             * Its expression is empty. For this mode apmPointcut reads Pointcut.execution instead.
             */
            CUSTOMER("");
            String execution;
        }
    }
}
