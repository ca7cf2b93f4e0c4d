package tech.evronor.etp.starter.monitor.health;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.nutz.lang.Lang;
import org.nutz.lang.Stopwatch;
import org.nutz.lang.Tasks;
import org.nutz.lang.Times;
import org.nutz.lang.util.NutMap;
import org.nutz.log.Log;
import org.nutz.log.Logs;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.actuate.health.Status;

import tech.evronor.etp.starter.monitor.MonitorConfigurationProperties;

/**
 * Spring health indicator that probes every configured chain service on a fixed schedule and
 * reports the results of the latest round.
 */
@RequiredArgsConstructor
public class ChainHealthIndicator implements HealthIndicator {
    private final List<MonitorConfigurationProperties.Chain.Service> services;
    private final long interval;
    private final HealthChecker healthChecker;

    // The last finished round; null until the first one ends.
    volatile List<HealthChecker.ServiceHealth> healths;

    Log logger = Logs.get();

    @PostConstruct
    public void init() {
        // The first round runs at once, then one runs every interval seconds.
        Tasks.scheduleAtFixedRate(this::healthCheckTask,
                Times.now(), interval, TimeUnit.SECONDS);

    }

    /**
     * 健康检查任务
     */
    public void healthCheckTask() {
        try {
            // One count per service. Each worker counts down in finally, so a check that throws
            // still releases the wait below.
            CountDownLatch countDownLatch = new CountDownLatch(services.size());

            // Each round fills a fresh list that takes concurrent adds, and hands it to health()
            // only once every service has answered.
            List<HealthChecker.ServiceHealth> round = new CopyOnWriteArrayList<>();

            Stopwatch watch = Stopwatch.begin();

            logger.debugf("执行健康检测开始: %s", Times.format("yyyy-MM-dd HH:mm:ss", Times.now()));

            if (Lang.isNotEmpty(services))
                services.stream().forEach(service -> {
                    new Thread(() -> {
                        try {
                            round.add(checkService(service));
                        } finally {
                            countDownLatch.countDown();
                        }
                    }).start();
                });

            // Blocks until every service thread has finished. With no services the latch starts at
            // zero and this returns at once.
            countDownLatch.await();
            healths = round;

            watch.stop();

            logger.debugf("执行健康检测结束: %s 耗时 %d 毫秒", Times.format("yyyy-MM-dd HH:mm:ss", Times.now()), watch.du());
        } catch (InterruptedException e) {
            logger.error(e);
            // Restores the interrupt flag after logging.
            Thread.currentThread().interrupt();
        }
    }

    private HealthChecker.ServiceHealth checkService(MonitorConfigurationProperties.Chain.Service service) {
        return healthChecker.check(service);
    }

    @Override
    public Health health() {
        // Polls every 20 ms until the first round has ended.
        while (healths == null) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                logger.error(e);
                Thread.currentThread().interrupt();
            }
        }

        // UP only if every result is UP. An empty list gives UP, because allMatch on an empty
        // stream is true. Status and details come from the same round.
        List<HealthChecker.ServiceHealth> last = healths;
        Health.Builder builder = Health.status(
                last.stream().allMatch(h -> h.getStatus() == Status.UP) ?
                        Status.UP : Status.DOWN
        );

        // One detail entry per service name, holding its status code and elapsed time.
        last.stream()
                .forEach(h -> builder.withDetail(h.getService(), NutMap.NEW()
                        .addv("status", h.getStatus().getCode())
                        .addv("time", h.getTime()))
                );

        return builder.build();
    }
}
