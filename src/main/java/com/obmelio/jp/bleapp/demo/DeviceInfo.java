/*
 * Holds four device-description strings (manufacturer, model number, software revision, brand
 * name). Same-package code fills them through setters that report whether anything changed, and
 * public getters read them back. Each field starts null, and every getter turns null into an empty
 * string.
 */
package com.obmelio.jp.bleapp.demo;

public class DeviceInfo {
    /**
     * Null means no value has arrived yet; a setter never writes null back once a value is stored.
     */
    private String manufacturer = null;
    private String modelNumber = null;
    private String swRevision = null;
    private String brandName = null;



    DeviceInfo() {
    }

    public String getManufacturer() {
        return (manufacturer != null) ? manufacturer : "";
    }

    /**
     * Returns true only when a non-null value differs from the stored one. Storing "X" over null
     * gives true, storing "X" again gives false, and passing null keeps "X" and gives false; the
     * other three setters follow the same rule.
     */
    boolean setManufacturer(final String manufacturer) {
        if (manufacturer != null) {
            if (this.manufacturer == null || !this.manufacturer.equals(manufacturer)) {
                this.manufacturer = manufacturer;
                return true;
            }
        }
        return false;
    }


    public String getModelNumber() {
        return (modelNumber != null) ? modelNumber : "";
    }

    boolean setModelNumber(final String modelNumber) {
        if (modelNumber != null) {
            if (this.modelNumber == null || !this.modelNumber.equals(modelNumber)) {
                this.modelNumber = modelNumber;
                return true;
            }
        }
        return false;
    }



    public String getSwRevision() {
        return (swRevision != null) ? swRevision : "";
    }

    boolean setSwRevision(final String swRevision) {
        if (swRevision != null) {
            if (this.swRevision == null || !this.swRevision.equals(swRevision)) {
                this.swRevision = swRevision;
                return true;
            }
        }
        return false;
    }


    public String getBrandName() {
        return (brandName != null) ? brandName : "";
    }

    boolean setBrandName(final String brandName) {
        if (brandName != null) {
            if (this.brandName == null || !this.brandName.equals(brandName)) {
                this.brandName = brandName;
                return true;
            }
        }
        return false;
    }

}
