package com.veltaza.feedc.models

/**
 * One byte range of a chunked video upload; chunkEnd is inclusive.
 */
class ChunkModel {
    var chunkStart: Long = 0
    var chunkEnd: Long = 0
    var chunkSize: Long = 0
    var maxChunkCount: Long = 0
    var summarySize: Long = 0
}
