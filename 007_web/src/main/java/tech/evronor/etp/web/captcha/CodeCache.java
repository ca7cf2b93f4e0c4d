/*
 * Declares storing a code string under a token and reading it back.
 */
package tech.evronor.etp.web.captcha;

public interface CodeCache {

    void set(String token, String code);

    String get(String token);

}
