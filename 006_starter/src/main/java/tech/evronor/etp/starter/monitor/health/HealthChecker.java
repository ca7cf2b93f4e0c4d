/*
 * Probes one configured service over HTTP and reports its status and how long the probe took.
 * check picks the path from the service's endpoint setting, appends it to the domain, and sends a
 * GET through the shared RestTemplate. A 200 reply maps to UP and every other outcome maps to
 * OUT_OF_SERVICE, and the result is packed into a ServiceHealth with the service name and elapsed
 * time.
 */
package tech.evronor.etp.starter.monitor.health;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;

import org.nutz.lang.Lang;
import org.nutz.lang.Stopwatch;
import org.nutz.lang.random.R;
import org.springframework.boot.actuate.health.Status;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import tech.evronor.etp.starter.exception.BizException;
import tech.evronor.etp.starter.monitor.MonitorConfigurationProperties;

@RequiredArgsConstructor
public class HealthChecker {
    private final RestTemplate restTemplate;

    public ServiceHealth check(MonitorConfigurationProperties.Chain.Service service) {
        // CUSTOMER is the only endpoint value that reads the service's own customerCheckUrl; every
        // other value supplies its path through getUrl().
        String checkEndpoint = service.getEndpoint() == MonitorConfigurationProperties.Chain.Service.Endpoint.CUSTOMER ?
                service.getCustomerCheckUrl() : service.getEndpoint().getUrl();

        Stopwatch stopwatch = Stopwatch.begin();

        // A missing domain or path fails with BizException before any request is sent, so no
        // ServiceHealth is built for that service.
        if (service.getDomain() == null || checkEndpoint == null) {
            throw Lang.makeThrow(BizException.class, "无法检查服务状态!");
        }

        ResponseEntity<String> result = null;
        try {
            // The domain and path are joined with no separator added, so the domain must not end
            // with a slash when the path starts with one.
            result = restTemplate.getForEntity(
                    String.format("%s%s", service.getDomain(), checkEndpoint)
                    , String.class
            );
        } catch (RestClientException e) {
            // An error status or no answer at all leaves result null.
        }

        // The measured time covers the whole request, including one that failed or timed out.
        stopwatch.stop();
        // Any status other than 200, or no answer, maps to OUT_OF_SERVICE, not DOWN.
        return ServiceHealth.builder()
                .service(service.getName())
                .time(stopwatch.du())
                .status(result != null && result.getStatusCode() == HttpStatus.OK ? Status.UP : Status.OUT_OF_SERVICE)
                .build();
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class ServiceHealth {
        @Builder.Default
        Status status = Status.UP;
        @Builder.Default
        long time = R.random(10, 100);
        String service;
    }
}
