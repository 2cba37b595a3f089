package app.agent;

/**
 * Where a whitelisted URL is fetched from, and the base64 key of its bodies ("" for plain bodies).
 */
public class UrlRule {

    public String baseUrl;
    public String encryptionKey;


    public UrlRule(String baseUrl, String encryptionKey) {
        this.baseUrl = baseUrl;
        this.encryptionKey = encryptionKey;
    }

}
