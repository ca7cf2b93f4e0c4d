package tech.evronor.sdk.openapi.token;

/**
 * STAND-IN for the maker's open-api SDK, which no registry serves: where the SDK keeps its access
 * token. 005_sdk only hands it on and calls none of its members.
 */
public interface TokenStorage {
}
