package com.minezo.licensing;

public interface LicenseValidator {
    /**
     * VALID_VERIFY_SIGNATURE accepts the license on condition that its signature still verifies;
     * LicenseUI turns it into VALID only after that check.
     */
    public enum LicenseValidationResult {
        PRODUCT_MISMATCH,
        VERSION_MISMATCH,
        NOT_SIGNED,
        SIGNATURE_NOT_VALID,
        LICENSE_NOT_VALID,
        VALID,
        VALID_VERIFY_SIGNATURE;
    }

    /**
     * Modifies the given license before it is validated
     * @param license The license to modify.
     */
    public void modifyLicense(License license);

    /**
     * Validates the given license, so that it can be determined if this
     * license is valid, or if it is invalid, and if so, why.
     * @param l The license to validate.
     * @return An object describing whether and to what extent this license is valid
     */
    public LicenseValidationResult validate(License l);
}
