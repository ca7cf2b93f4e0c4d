package tech.evronor.etp.starter.xss;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * xss configuration properties
 */
@Data
@ConfigurationProperties("etp.xss")
public class XSSConfigurationProerties {

    /**
     * enabled xss
     */
    private boolean enabled = true;

    /**
     *
     * exclude pattern
     */
    private List<String> pathExcludePatterns = new ArrayList<>();
}
