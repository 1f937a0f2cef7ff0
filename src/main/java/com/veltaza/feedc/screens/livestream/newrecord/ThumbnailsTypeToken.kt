/*
 * Gson type token for List<String>, used when parsing preview thumbnails.
 */
package com.veltaza.feedc.screens.livestream.newrecord

import com.google.gson.reflect.TypeToken

class ThumbnailsTypeToken : TypeToken<List<String>>()
