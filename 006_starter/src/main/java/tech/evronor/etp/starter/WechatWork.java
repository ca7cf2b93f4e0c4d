/*
 * Holds the webhook address that the WeChat Work robot listener posts to.
 */
package tech.evronor.etp.starter;

import lombok.Data;

@Data
public class WechatWork {
    String webhook;
}
