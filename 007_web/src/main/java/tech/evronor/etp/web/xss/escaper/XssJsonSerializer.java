/*
 * Writes JSON strings, escaping through XssFilters those whose field name XssHolder accepts,
 * unless output filtering is off for the request.
 */
package tech.evronor.etp.web.xss.escaper;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import tech.evronor.etp.web.xss.utils.XssFilters;
import tech.evronor.etp.web.xss.utils.XssHolder;

/**
 * Jackson 输出字符串时转义, 除非当前请求忽略输出过滤或该字段不在过滤名单中.
 */
public class XssJsonSerializer extends JsonSerializer<String> {

    @Override
    public void serialize(String value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // The current name is the key about to be written, so it is v for {"v":"<b>"}; with
        // nothing set in XssHolder, XssTest shows it escaped.
        if (!XssHolder.outputIgnore() && XssHolder.hasName(gen.getOutputContext().getCurrentName())) {
            gen.writeString(XssFilters.escape(value));
            return;
        }
        gen.writeString(value);
    }

    @Override
    public Class<String> handledType() {
        return String.class;
    }
}
