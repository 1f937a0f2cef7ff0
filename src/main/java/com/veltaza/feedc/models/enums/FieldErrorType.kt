package com.veltaza.feedc.models.enums

/**
 * Form fields the server names in error_field, as the lowercase enum name ("first_name").
 */
enum class FieldErrorType {
    EMAIL,
    FIRST_NAME,
    PASSWORD,
    PHONE,
    USERNAME;

    companion object {
        fun getErrorFieldOrNull(field: String?): FieldErrorType? = values().firstOrNull { it.name.lowercase() == field }
    }
}
