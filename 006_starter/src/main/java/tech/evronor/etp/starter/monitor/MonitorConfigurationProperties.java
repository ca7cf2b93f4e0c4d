/*
 * Binds the etp.monitor.* properties into nested objects that MonitorAutoConfiguration reads:
 * feature switches, the services the chain health check probes, the probe interval and the
 * actuator filter's access settings. Defaults come from field initialisers, and for the
 * builder-based nested classes from their builder defaults.
 */
package tech.evronor.etp.starter.monitor;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.nutz.lang.Lang;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.lang.NonNull;

@Data
@ConfigurationProperties("etp.monitor")
public class MonitorConfigurationProperties {

    /**
     * The druid, http and chain switches are also read as raw property expressions by the
     * auto-configuration conditions, which default to false in the same way.
     */
    Enableable http = Enableable.builder().build();

    Enableable druid = Enableable.builder().build();

    Enableable online = Enableable.builder().build();

    Enableable exception = Enableable.builder().build();

    Chain chain = new Chain();

    /**
     * Handed to ChainHealthIndicator together with the chain services.
     */
    int interval = 10;

    Security security = Security.builder().build();

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Chain extends Enableable {

        List<Service> services = Lang.list();

        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Service {
            public enum Type {
                DISCOVERY,
                REST
            }

            @Getter
            @AllArgsConstructor
            public enum Endpoint {
                INFO("/actuator/info"),
                PING("/_ping"),
                CUSTOMER("");

                @NonNull
                String url;
            }

            @NonNull
            String name;

            @NonNull
            String domain;

            @NonNull
            String customerCheckUrl;

            /**
             * An entry that sets neither type nor endpoint is a REST service checked at the INFO
             * endpoint, "/actuator/info".
             */
            Type type = Type.REST;

            Endpoint endpoint = Endpoint.INFO;
        }
    }

    @Builder
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Security {
        @Builder.Default
        List<String> ipWhitelist = Lang.list();

        @Builder.Default
        boolean allowPrivate = false;

        @Builder.Default
        String[] paths = Lang.array("/shutdown", "/pause", "/restart", "/actuator", "/actuator/*");
    }

    @Builder
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Enableable {
        /**
         * Off unless the matching enabled property is set to true.
         */
        @Builder.Default
        boolean enabled = false;
    }
}
