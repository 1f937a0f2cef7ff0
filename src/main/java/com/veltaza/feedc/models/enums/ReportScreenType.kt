/*
 * Plain enum of three report screen kinds, with no attached values.
 */
package com.veltaza.feedc.models.enums

enum class ReportScreenType {
    REPORT_PROBLEM,
    DELETE_ACCOUNT,
    REPORT_POST
}
