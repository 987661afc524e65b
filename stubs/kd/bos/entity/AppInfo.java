/* Stand-in for the host platform's application info: its id, icon and description. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {

    private final String id;
    private String image;
    private LocaleString description;

    public AppInfo(String id) {
        this.id = id;
    }

    public AppInfo(String id, String image, LocaleString description) {
        this(id);
        this.image = image;
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public LocaleString getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }
}
