/*
 * Nutz JSON handler for string-like values that HTML-escapes each value on output. When XssHolder
 * reports output ignored for the current thread, it writes the raw String.valueOf text instead.
 */
package tech.evronor.etp.web.xss.escaper;

import java.io.IOException;

import org.nutz.json.JsonFormat;
import org.nutz.json.JsonRender;
import org.nutz.json.handler.JsonStringLikeHandler;
import org.nutz.lang.Mirror;
import org.nutz.lang.Strings;

import tech.evronor.etp.web.xss.utils.XssFilters;
import tech.evronor.etp.web.xss.utils.XssHolder;

public class JsonStringLikeXssHandler extends JsonStringLikeHandler {

    @Override
    public void toJson(Mirror<?> mirror, Object currentObj, JsonRender r, JsonFormat jf) throws IOException {
        if (XssHolder.outputIgnore()) {
            // A null value is written here as the text null.
            r.string2Json(String.valueOf(currentObj));
            return;
        }
        // Every string-like value is HTML-escaped, for example <b> becomes &lt;b&gt;.
        r.string2Json(XssFilters.escape(Strings.safeToString(currentObj, "")));
    }

}
