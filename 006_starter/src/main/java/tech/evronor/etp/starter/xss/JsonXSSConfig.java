/*
 * Adds XSS handling to String values in JSON and form data, and to incoming requests, once the
 * etp.xss.enabled expression is true. After construction, init changes the injected ObjectMapper
 * and the process-wide Nutz Json handlers. The xssInitBinder bean is exposed for form binding.
 * addInterceptors puts an XssInterceptor on every path and passes it the bound etp.xss properties.
 */
package tech.evronor.etp.starter.xss;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.NonNull;
import org.nutz.json.Json;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import tech.evronor.etp.web.xss.escaper.JsonStringLikeXssHandler;
import tech.evronor.etp.web.xss.escaper.XssInitBinder;
import tech.evronor.etp.web.xss.escaper.XssJsonDeserializer;
import tech.evronor.etp.web.xss.escaper.XssJsonSerializer;
import tech.evronor.etp.web.xss.interceptor.XssInterceptor;

/**
 * Registers XSS escaping for JSON strings, form binding and incoming requests
 * when etp.xss.enabled is true (the default).
 */
@AutoConfiguration
@AllArgsConstructor
@ConditionalOnExpression("${etp.xss.enabled:true}")
@EnableConfigurationProperties(XSSConfigurationProerties.class)
public class JsonXSSConfig implements WebMvcConfigurer {
    /**
     * This is the shared mapper bean, so the module added in init applies to every user of this
     * instance.
     */
    private final ObjectMapper objectMapper;
    private final XSSConfigurationProerties config;

    @PostConstruct
    public void init() {
        this.objectMapper.registerModule(new SimpleModule()
            .addSerializer(String.class, new XssJsonSerializer())
            .addDeserializer(String.class, new XssJsonDeserializer()));
        // addTypeHandler is a static call, so the handler applies to all Nutz Json use in the
        // process.
        Json.addTypeHandler(new JsonStringLikeXssHandler());
    }

    @Bean
    XssInitBinder xssInitBinder() {
        return new XssInitBinder();
    }

    @Override
    public void addInterceptors(@NonNull InterceptorRegistry registry) {
        List<String> patterns = new ArrayList<>();
        // The pattern matches every path, so the exclusions are handled inside the interceptor.
        patterns.add("/**");
        XssInterceptor interceptor = new XssInterceptor(config.isEnabled(), config.getPathExcludePatterns());
        // The order Integer.MAX_VALUE puts it after every interceptor with a lower order value.
        registry.addInterceptor(interceptor).addPathPatterns(patterns).order(Integer.MAX_VALUE);
    }
}
