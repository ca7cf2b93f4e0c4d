/*
 * Writes a JWK set file holding one new signing key and reads a key back from such a file by its
 * id. gen uses RSA for the RSA family (RS and PS algorithms) and EC for everything else.
 */
package tech.evronor.etp.auth.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

import lombok.experimental.UtilityClass;

import org.nutz.lang.Files;
import org.nutz.lang.Lang;

/**
 * JWK 密钥库文件: 生成并加载签名密钥.
 */
@UtilityClass
public class Jwks {

    /**
     * 生成只含一个新密钥的JWK集合写入文件: RS*和PS*为keyLength位的RSA密钥, 其余为curve上的EC密钥.
     */
    public static void gen(String path, JWSAlgorithm algorithm, int keyLength, Curve curve, String keyId) {
        try {
            JWK jwk = JWSAlgorithm.Family.RSA.contains(algorithm)
                    ? new RSAKeyGenerator(keyLength).keyID(keyId).algorithm(algorithm).keyUse(KeyUse.SIGNATURE).generate()
                    : new ECKeyGenerator(curve).keyID(keyId).algorithm(algorithm).keyUse(KeyUse.SIGNATURE).generate();
            // toString(false) keeps the private parts, so the file holds the signing key, and load
            // returns it with those parts, as the tests check with isPrivate.
            Files.write(path, new JWKSet(jwk).toString(false));
        } catch (JOSEException e) {
            throw Lang.wrapThrow(e);
        }
    }

    /**
     * 从文件加载keyId对应的密钥
     */
    public static JWK load(String path, String keyId) {
        try {
            // getKeyByKeyId gives null when no key in the file has that id; read and parse errors
            // are rethrown unchecked.
            return JWKSet.load(new File(path)).getKeyByKeyId(keyId);
        } catch (IOException | ParseException e) {
            throw Lang.wrapThrow(e);
        }
    }
}
