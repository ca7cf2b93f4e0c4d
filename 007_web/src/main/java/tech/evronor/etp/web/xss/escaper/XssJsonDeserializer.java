/*
 * Reads each JSON string with Jackson's stock StringDeserializer, then decides per value whether
 * to escape it through XssFilters, using the per-request flags and names in XssHolder.
 */
package tech.evronor.etp.web.xss.escaper;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.std.StringDeserializer;

import java.io.IOException;

import tech.evronor.etp.web.xss.utils.XssFilters;
import tech.evronor.etp.web.xss.utils.XssHolder;

/**
 * Jackson 读入字符串时转义, 除非当前请求忽略输入过滤或该字段不在过滤名单中.
 */
public class XssJsonDeserializer extends JsonDeserializer<String> {

    @Override
    public String deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        String value = StringDeserializer.instance.deserialize(p, ctxt);
        // The name is the key of the value being read, so for {"name":"<b>"} the name checked is
        // name; XssTest shows that an empty name list lets every key match.
        if (!XssHolder.inputIgnore() && XssHolder.hasName(p.getParsingContext().getCurrentName())) {
            return XssFilters.escape(value);
        }
        return value;
    }

    @Override
    public Class<?> handledType() {
        return String.class;
    }
}
