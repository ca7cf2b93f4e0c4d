/*
 * Registers a String editor on every data binder. The editor escapes a form value through
 * XssFilters unless XssHolder says input is ignored for the request or the binder's object name is
 * not listed. The name is fixed when the binder is made, so all String fields of one binder share
 * one decision.
 */
package tech.evronor.etp.web.xss.escaper;

import java.beans.PropertyEditorSupport;

import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.InitBinder;

import tech.evronor.etp.web.xss.utils.XssFilters;
import tech.evronor.etp.web.xss.utils.XssHolder;

/**
 * 表单字段绑定为字符串时转义, 规则与 JSON 输入相同, 字段名取绑定对象的名称.
 */
@ControllerAdvice
public class XssInitBinder {

    @InitBinder
    public void initBinder(WebDataBinder binder) {
        String name = binder.getObjectName();
        binder.registerCustomEditor(String.class, new PropertyEditorSupport() {
            @Override
            public void setAsText(String text) {
                setValue(!XssHolder.inputIgnore() && XssHolder.hasName(name) ? XssFilters.escape(text) : text);
            }
        });
    }
}
