package tech.evronor.etp.sdk.iam;

import java.net.URISyntaxException;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.hc.core5.net.URIBuilder;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.springframework.web.client.RestTemplate;

import tech.evronor.sdk.openapi.token.TokenStorage;

@Getter
@AllArgsConstructor
public abstract class BaseService {
    private final String baseUrl;
    private final String clientId;
    private final TokenStorage tokenStorage;
    private final RestTemplate restTemplate;

    public String url(String uri, NutMap params) {
        String url = String.format("%s/api/portal/%s/%s/%s", baseUrl, clientId, namespace(), uri);
        // With null or empty params the URL comes back without a query string.
        if (Lang.isEmpty(params)) {
            return url;
        }
        // Checked URI errors are rethrown unchecked, so callers need no throws clause. The builder
        // encodes each value once; a caller that must not encode again passes URI.create(url).
        try {
            URIBuilder uriBuilder = new URIBuilder(url);
            // empty values are left out of the query string
            params.entrySet().stream()
                    .filter(entry -> Lang.isNotEmpty(entry.getValue()))
                    .forEach(entry -> uriBuilder.addParameter(entry.getKey(), Strings.safeToString(entry.getValue(), "")));
            return uriBuilder.build().toString();
        } catch (URISyntaxException e) {
            throw Lang.wrapThrow(e);
        }
    }

    abstract String namespace();

}
