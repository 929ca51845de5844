package com.ixvorix.navmodel;

/**
 * One saved address, built from the server's "flat,landmark,locality,type,area" string plus its
 * server id and city (see SelectAddress). The area field is not shown anywhere, so it is not kept.
 */
public class AddressListModel {
    private final String flatno, landmark, chooselocation, type, server_id, city;

    public AddressListModel(String flatno, String landmark, String chooselocation, String type,
                            String server_id, String area, String city) {
        this.flatno = flatno;
        this.landmark = landmark;
        this.chooselocation = chooselocation;
        this.type = type;
        this.server_id = server_id;
        this.city = city;
    }

    public String getFlatno() {
        return flatno;
    }

    public String getLandmark() {
        return landmark;
    }

    public String getChooselocation() {
        return chooselocation;
    }

    public String getType() {
        return type;
    }

    public String getServer_id() {
        return server_id;
    }

    public String getCity() {
        return city;
    }
}
