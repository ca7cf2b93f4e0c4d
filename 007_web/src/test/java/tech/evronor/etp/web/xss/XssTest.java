/*
 * Tests the XSS pieces without a Spring context: the Jackson serializer and deserializer
 * registered on a plain ObjectMapper, the form binder editor, and the interceptor that fills
 * XssHolder from the handler's @XssIgnore and the request path. enter() runs preHandle as a
 * request would, and the escapers then read the flags it left. clear() empties the holder after
 * each test, so no state passes to the next one.
 */
package tech.evronor.etp.web.xss;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.method.HandlerMethod;

import tech.evronor.etp.web.xss.escaper.XssInitBinder;
import tech.evronor.etp.web.xss.escaper.XssJsonDeserializer;
import tech.evronor.etp.web.xss.escaper.XssJsonSerializer;
import tech.evronor.etp.web.xss.interceptor.XssInterceptor;
import tech.evronor.etp.web.xss.utils.XssHolder;

class XssTest {

    static class Handlers {
        public void plain() {
        }

        /**
         * Leaves input filtering on and limits it to the field name, as
         * deserializerEscapesOnlyNamedFields shows.
         */
        @XssIgnore(input = false, value = "name")
        public void onlyName() {
        }
    }

    ObjectMapper mapper = new ObjectMapper().registerModule(new SimpleModule()
            .addSerializer(String.class, new XssJsonSerializer())
            .addDeserializer(String.class, new XssJsonDeserializer()));

    XssInterceptor interceptor = new XssInterceptor(true, List.of("/raw/**"));

    @AfterEach
    void clear() {
        XssHolder.remove();
    }

    boolean enter(String uri, String method) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", uri);
        return interceptor.preHandle(request, new MockHttpServletResponse(),
                new HandlerMethod(new Handlers(), Handlers.class.getMethod(method)));
    }

    @Test
    void serializerEscapesUnlessOutputIgnored() throws Exception {
        // With nothing set in XssHolder the field v is escaped, so an empty name list matches
        // every field.
        assertThat(mapper.writeValueAsString(Map.of("v", "<b>"))).isEqualTo("{\"v\":\"&lt;b&gt;\"}");
        // Input ignore false, output ignore true, no names: the same map is now written unescaped.
        XssHolder.set(false, true, new String[0]);
        assertThat(mapper.writeValueAsString(Map.of("v", "<b>"))).isEqualTo("{\"v\":\"<b>\"}");
    }

    @Test
    void deserializerEscapesOnlyNamedFields() throws Exception {
        // preHandle returns true so the request goes on, and records that only name is filtered.
        assertThat(enter("/api/x", "onlyName")).isTrue();
        Map<?, ?> read = mapper.readValue("{\"name\":\"<b>\",\"other\":\"<b>\"}", Map.class);
        assertThat(read.get("name")).isEqualTo("&lt;b&gt;");
        assertThat(read.get("other")).isEqualTo("<b>");
    }

    @Test
    void formFieldsFollowTheInputRule() {
        // The binder's object name is name, which is what XssInitBinder checks against the holder.
        WebDataBinder binder = new WebDataBinder(null, "name");
        new XssInitBinder().initBinder(binder);
        assertThat(binder.convertIfNecessary("<b>", String.class)).isEqualTo("&lt;b&gt;");
        // Input ignore true turns the editor off.
        XssHolder.set(true, false, new String[0]);
        assertThat(binder.convertIfNecessary("<b>", String.class)).isEqualTo("<b>");
    }

    @Test
    void excludedPathOrDisabledInterceptorIgnoresBothWays() throws Exception {
        // /raw/echo matches the excluded pattern, so both directions are ignored even for a plain
        // handler.
        enter("/raw/echo", "plain");
        assertThat(XssHolder.inputIgnore()).isTrue();
        assertThat(XssHolder.outputIgnore()).isTrue();
        XssHolder.remove();
        // A disabled interceptor ignores both directions on any path.
        interceptor = new XssInterceptor(false, List.of());
        enter("/api/x", "plain");
        assertThat(XssHolder.inputIgnore()).isTrue();
        assertThat(XssHolder.outputIgnore()).isTrue();
    }

    @Test
    void afterCompletionOrAsyncStartLeavesNothingForTheNextRequest() throws Exception {
        XssHolder.set(true, true, new String[]{"a"});
        // afterCompletion resets both flags and the name list.
        interceptor.afterCompletion(new MockHttpServletRequest(), new MockHttpServletResponse(), new Object(), null);
        assertThat(XssHolder.inputIgnore()).isFalse();
        assertThat(XssHolder.outputIgnore()).isFalse();
        assertThat(XssHolder.names()).isEmpty();
        enter("/api/x", "plain");
        // A plain handler on a filtered path leaves output escaping on.
        assertThat(XssHolder.outputIgnore()).isFalse();
        XssHolder.set(true, true, new String[0]);
        // Starting async handling clears the holder as well.
        interceptor.afterConcurrentHandlingStarted(new MockHttpServletRequest(), new MockHttpServletResponse(), new Object());
        assertThat(XssHolder.outputIgnore()).isFalse();
    }
}
