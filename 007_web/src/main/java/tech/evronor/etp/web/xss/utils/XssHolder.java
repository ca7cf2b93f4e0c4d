/*
 * Holds per-thread XSS settings. XssInterceptor stores them with set before the handler runs and
 * clears them with remove when the request ends, while JsonStringLikeXssHandler reads
 * outputIgnore. With nothing stored, both ignore checks return false and names is empty, so
 * hasName returns true and everything is escaped.
 */
package tech.evronor.etp.web.xss.utils;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.UtilityClass;

import org.nutz.lang.Lang;
import org.nutz.lang.Strings;

@UtilityClass
public class XssHolder {

    /**
     * This is a ThreadLocal, so a pooled thread keeps an old value until remove runs.
     */
    private final ThreadLocal<XssClean> TL = new ThreadLocal<>();

    public boolean inputIgnore() {
        XssClean clean = TL.get();
        if (clean == null) {
            return false;
        }
        return clean.isInput();
    }

    public boolean outputIgnore() {
        XssClean clean = TL.get();
        if (clean == null) {
            return false;
        }
        return clean.isOutput();
    }

    /**
     * 对象结构输出时，是否需要过滤指定字段
     *
     * @param name 字段名
     * @return true:需要过滤，false:不需要过滤
     */
    public boolean hasName(String name) {
        String[] names = names();
        if (Lang.isEmpty(names)) {
            // An empty name list means every field is filtered; for example, after set(false,
            // false, new String[0]), hasName("x") returns true.
            return true;
        }

        return Arrays.stream(names).anyMatch(n -> Strings.equals(n, name));
    }

    public String[] names() {
        XssClean clean = TL.get();
        if (clean == null) {
            return Lang.array();
        }

        return clean.getNames();
    }

    public void set(boolean input, boolean output, String[] names) {
        TL.set(XssClean.builder().input(input).output(output).names(names).build());
    }

    public void remove() {
        TL.remove();
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class XssClean {

        boolean input;
        boolean output;
        String[] names;

    }

}
