package com.obmelio.jp.bleapp;

/**
 * The player model this build is for, set at start from R.string.appModel.
 */
public enum DeviceModel {
    obmelio,
    pioneer;

    private static DeviceModel model = obmelio;

    public static void setModel(String name) {
        // valueOf throws IllegalArgumentException unless the name matches a constant exactly, case
        // included.
        model = valueOf(name);
    }

    public static DeviceModel getModel() {
        return model;
    }
}
