/*
 * Callbacks for each action on a stream row in search: open, vote, downvote, share, author, follow
 * and options, each given a nullable stream.
 */
package com.veltaza.feedc.screens.search

import com.veltaza.feedc.models.Stream

interface OnSearchStreamClickListener {

    fun onStreamClicked(stream: Stream?)

    fun onStreamVoteClicked(stream: Stream?)

    fun onStreamDownvoteClicked(stream: Stream?)

    fun onStreamShareClicked(stream: Stream?)

    fun onStreamUserClicked(stream: Stream?)

    fun onStreamFollowClicked(stream: Stream?)

    fun onStreamOptionsClicked(stream:Stream?)
}
