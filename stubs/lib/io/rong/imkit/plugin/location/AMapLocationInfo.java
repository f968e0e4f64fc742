// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// a located place as the kit's location plugin keeps it (read by fastjson from AMap's JSON).
package io.rong.imkit.plugin.location;

public class AMapLocationInfo {
    private double lat;
    private double lng;
    private String address;
    private String poiname;
    private String aoiname;
    private String city;
    private String street;

    public double getLat() { return lat; }
    public void setLat(double lat) { this.lat = lat; }
    public double getLng() { return lng; }
    public void setLng(double lng) { this.lng = lng; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getPoiname() { return poiname; }
    public void setPoiname(String poiname) { this.poiname = poiname; }
    public String getAoiname() { return aoiname; }
    public void setAoiname(String aoiname) { this.aoiname = aoiname; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = street; }
}
