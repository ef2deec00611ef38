/*
 * Holds constants and a few mutable globals in a companion object, so callers reach them without
 * an instance. The var fields are process-wide state that one screen writes and another reads.
 * They are lost when the process ends.
 */
package com.obrinia.utils

/**
 * Values shared across screens: response codes, request codes, preference and extra keys,
 * merchant status values and the drawer section numbers.
 */
class UtilVariables {

    companion object {
        const val apiResponseSuccessCode = 200
        /** Response code of user-login when the password is wrong. */
        const val passwordInvalidCode = 401
        const val PERMISSION_REQUEST_CODE = 101

        /** UID entered on ValidateUIDActivity, sent again by the password login. */
        var userId: String = ""
        /** Category and sub-categories picked in the search filter; 0 and empty mean none. */
        var categorySelectedId: Int = 0
        /**
         * Mutable and shared, so changing the set changes it for every reader.
         */
        var subCategoryIdArray: HashSet<Int> = HashSet()

        // Merchant `status` values
        const val statusPending = 0
        const val statusApproved = 1
        const val statusRejected = 2

        // Preference (and extra) keys
        const val spMerchantDetailKey = "MerchantDetailKey"
        const val spMerchantBDetailsKey = "MerchantBusinessDetailsKey"
        const val spMerchantWorkDetailsKey = "MerchantWorkDetailsKey"
        const val spQuizAttemptQCountKey = "QuizAttemptQCountKey"
        const val spQuizObtainedMarksKey = "QuizObtainedMarksKey"
        /** Preference key: true while the signature is taken as part of the login flow. */
        const val isFromLogin = "isFromLogin"

        // Drawer section numbers, apart from the MarketingMaterialOptions types
        fun getDrawerAlerts() = 10
        fun getDrawerAboutUs() = 11
        fun getDrawerTermsOfUse() = 12
        fun getDrawerLogOut() = 13
    }
}
