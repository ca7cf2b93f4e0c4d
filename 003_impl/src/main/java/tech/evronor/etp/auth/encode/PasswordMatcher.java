/*
 * Default methods give any implementing class PBKDF2 password hashing. encode draws a random
 * 16-byte salt and stores it with the derived hash, and matches splits that text again, rehashes
 * the raw password with the stored salt and compares the two hashes.
 */
package tech.evronor.etp.auth.encode;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.nutz.lang.Lang;

/**
 * 密码编码与匹配, 默认为加盐的 PBKDF2WithHmacSHA256, 编码结果为 "盐:摘要" (Base64).
 */
public interface PasswordMatcher {

    default String encode(String rawPassword) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash(rawPassword, salt));
    }

    default boolean matches(String rawPassword, String encodedPassword) {
        // A stored value that does not split into exactly two parts gives false instead of an
        // exception. MessageDigest.isEqual compares the hashes in time that does not depend on
        // where they differ.
        String[] parts = encodedPassword.split(":");
        return parts.length == 2 && MessageDigest.isEqual(Base64.getDecoder().decode(parts[1]),
                hash(rawPassword, Base64.getDecoder().decode(parts[0])));
    }

    default byte[] hash(String rawPassword, byte[] salt) {
        try {
            // 10000 iterations and a 256-bit key length give a 32-byte hash; changing either would
            // stop existing encodings from matching.
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(rawPassword.toCharArray(), salt, 10000, 256))
                    .getEncoded();
        } catch (GeneralSecurityException e) {
            throw Lang.wrapThrow(e);
        }
    }
}
