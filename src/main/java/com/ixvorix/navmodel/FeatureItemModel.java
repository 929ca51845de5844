/*
 * Mutable bean for one feature card: an icon string, a heading and a description, each null until
 * its setter runs.
 */
package com.ixvorix.navmodel;

public class FeatureItemModel {
    private String icon;
    private String heading;
    private String desc;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
