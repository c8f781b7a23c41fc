package com.selladex.dlc_manager.core;

/**
 * The kinds of DLC. Declaration order is the order the managers show their groups in. A Java
 * enum because callers read the key both as {@code type.displayKey} and {@code type.getDisplayKey()}.
 */
public enum DlcType {
    MOD("dlc_manager.type.mod"),
    RESOURCE_PACK("dlc_manager.type.resource_pack"),
    DATA_PACK("dlc_manager.type.data_pack"),
    TACZ_PACK("dlc_manager.type.tacz_pack"),
    DLC_PACK("dlc_manager.type.dlc_pack"),
    /**
     * The fallback for unrecognised sidecar types and undetectable content; items of this type get
     * no default target and stay off.
     */
    UNKNOWN("dlc_manager.type.unknown");

    private final String displayKey;

    DlcType(String displayKey) {
        this.displayKey = displayKey;
    }

    /** Translation key of the group name. */
    public String getDisplayKey() {
        return displayKey;
    }
}
