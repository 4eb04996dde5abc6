package co.midalor.sdk.system.dao;

/**
 * The art of an application; smapleImageUrls is a JSON array of urls.
 */
public class Resources {

    private String icon;
    private String smapleImageUrls;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getSmapleImageUrls() {
        return smapleImageUrls;
    }

    public void setSmapleImageUrls(String smapleImageUrls) {
        this.smapleImageUrls = smapleImageUrls;
    }
}
