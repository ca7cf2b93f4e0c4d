/*
 * Keeps users in a HashMap keyed by user name, which save fills and userByName reads, while
 * userByToken always returns null.
 */
package tech.evronor.etp.auth.service.impl;

import com.google.common.collect.Maps;

import java.util.Map;

import org.nutz.log.Log;
import org.nutz.log.Logs;

import tech.evronor.etp.auth.service.AuthUser;
import tech.evronor.etp.auth.service.UserDetailService;

public class InMemoryUserDetailService implements UserDetailService {

    /**
     * Saving a user whose name is already present replaces the earlier entry, and looking up an
     * unknown name returns null.
     */
    Map<String, AuthUser> cache = Maps.newHashMap();
    Log logger = Logs.get();

    @Override
    public AuthUser userByName(String name) {
        // A notice is written on every lookup: at warn level through the logger when debug is
        // enabled, otherwise to standard error.
        if (logger.isDebugEnabled()){
            logger.warnf("%s is an implementation based on JVM memory, please do not use it in the generation environment to avoid unexpected errors ", this.getClass().getName());
        }else {
            System.err.printf("%s is an implementation based on JVM memory, please do not use it in the generation environment to avoid unexpected errors ", this.getClass().getName());

        }

        return cache.get(name);
    }

    @Override
    public void save(AuthUser user) {
        cache.put(user.getUserName(), user);
    }

    @Override
    public AuthUser userByToken(String token) {
        return null;
    }
}
