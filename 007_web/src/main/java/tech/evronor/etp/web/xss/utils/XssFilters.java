package tech.evronor.etp.web.xss.utils;

import lombok.experimental.UtilityClass;

import org.springframework.web.util.HtmlUtils;

@UtilityClass
public class XssFilters {

    /**
     * Null passes through as null; for example & becomes &amp;.
     */
    public static String escape(String text) {
        if (text == null) {
            return null;
        }
        return HtmlUtils.htmlEscape(text);
    }

}
