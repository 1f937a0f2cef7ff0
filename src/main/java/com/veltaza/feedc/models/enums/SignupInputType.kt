/*
 * Plain enum of two signup input kinds: phone or email.
 */
package com.veltaza.feedc.models.enums

enum class SignupInputType {
    PHONE,
    EMAIL
}
