/*
 * Declares one operation that returns a String for a given int size.
 */
package tech.evronor.etp.web.captcha;

public interface CaptchaGener {

    String gen(int size);

}
