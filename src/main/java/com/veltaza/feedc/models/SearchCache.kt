package com.veltaza.feedc.models

/**
 * A search result remembered per search text in SharedPreferenceManager.
 */
class SearchCache {
    var id: String? = null
    var title: String? = null
    var subtitle: String? = null
    var photo: String? = null
    var type: String? = null
}
