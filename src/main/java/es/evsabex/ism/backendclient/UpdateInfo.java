/*
 * Holds one update-check answer: whether an upgrade exists, its version, extra info and an
 * optional tweet.
 */
package es.evsabex.ism.backendclient;

public class UpdateInfo {

    public boolean upgrade;
    public String version;
    public String info;
    public String tweet;
    /**
     * Shared result returned when no answer could be read.
     */
    public static UpdateInfo NO_UPGRADE = new UpdateInfo(false, null, null, null);

    public UpdateInfo(boolean upgrade, String version, String info, String tweet) {
        this.upgrade = upgrade;
        this.version = version;
        this.info = info;
        this.tweet = tweet;
    }
}
