/*
 * Nullable vote counts, percentages and liked or disliked flags for voted models.
 */
package com.veltaza.feedc.models

interface Voted {
	var likesCount: Int?
	var dislikesCount: Int?
	var votes: Long?
	var likesPercents: Int?
	var dislikesPercents: Int?
	var isLiked: Int?
	var isDisliked: Int?
}
