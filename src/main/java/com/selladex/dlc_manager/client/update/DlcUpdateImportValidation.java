package com.selladex.dlc_manager.client.update;

/**
 * Result of DlcUpdateService.validateImportPackage. A Java class because callers read isValid both
 * as a property and as a call. reasonKey is the translation key of the refusal, detail its argument.
 */
public final class DlcUpdateImportValidation {
    private final boolean valid;
    private final String reasonKey;
    private final String detail;

    /**
     * Nothing ties the fields together, so readers check isValid before using reasonKey or detail.
     */
    public DlcUpdateImportValidation(boolean valid, String reasonKey, String detail) {
        this.valid = valid;
        this.reasonKey = reasonKey;
        this.detail = detail;
    }

    public boolean isValid() {
        return valid;
    }

    public String getReasonKey() {
        return reasonKey;
    }

    public String getDetail() {
        return detail;
    }
}
