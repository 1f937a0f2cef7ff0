/*
 * Gson type token that lets StartStreamObserver deserialize a reply into Stream.
 */
package com.veltaza.feedc.screens.livestream.newrecord

import com.veltaza.feedc.models.Stream
import com.google.gson.reflect.TypeToken

class StreamTypeToken : TypeToken<Stream>()
