/*
 * Checks that the app's Gson setup turns server JSON into UserModel and PostModel after the same
 * pass the network layer applies. In that pass every number becomes a double and quoted numbers
 * stay strings, so each field here has to be coerced back to its model type.
 */
package com.veltaza.feedc.network.parser

import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.stubserver.Answer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonUtilsTest {

    /** [body] as the app's observers receive it: read by Retrofit as Any (every number a double), then a Gson tree. */
    private inline fun <reified T> received(body: String): T =
        JsonUtils.GSON.fromJson(Answer().apply { onSuccess(JsonUtils.GSON.fromJson(body, Any::class.java)) }.json, T::class.java)

    @Test
    fun aCoreUserWithZeroOneFlagsAndQuotedNumbersParses() {
        // Flags arrive both as 1 and as "1", and counts as quoted strings, yet all must read as
        // the ints checked below.
        val user = received<UserModel>("""{"id":12,"first_name":"Ada","is_verified":1,"is_following":"1","followers_count":"3",
            "timestamp":1714566896,"privacy_policy_changed":0,"place":{"id":"city_paris","name":"Paris"},"hashtags":[{"name":"bread"}]}""")
        // 12 passes through as 12.0 and must still come out as the Long 12.
        assertEquals(12L, user.id)
        assertEquals("Ada", user.firstName)
        assertEquals(listOf(1, 1, 3, 0), listOf(user.isVerified, user.isFollowing, user.followersCount, user.privacyPolicyChanged))
        // A double holds integers exactly up to 2^53, so this ten-digit value must survive
        // unchanged as a Long.
        assertEquals(1714566896L, user.timestamp)
        assertEquals("Paris", user.place?.name)
        assertEquals("bread", user.hashtags?.single()?.name)
    }

    @Test
    fun aPostWithItsAuthorAndAttachmentsParses() {
        val post = received<PostModel>("""{"id":"p7","partitionKey":202405,"text":"<div>Hi</div>","upvoteCount":2,"isUpvoted":true,
            "isBookmarked":1,"user":{"userId":12,"displayName":"Ada","isVerified":false},"createDate":"2024-05-01T12:34:56+0000",
            "links":[{"attachmentId":"a1","linkType":1,"url":"http://h/p.jpg","isCover":true,"width":640},{"attachmentId":"a2","linkType":3,"url":"http://h/"}]}""")
        assertEquals("p7", post.id)
        // A number read into a String field must give "202405", not "202405.0".
        assertEquals("202405", post.partitionKey)
        assertEquals(2, post.upvoteCount)
        // isBookmarked is sent as 1 yet must read as true.
        assertTrue(post.isUpvoted && post.isBookmarked)
        assertEquals(12L, post.user?.userId)
        // a1 has isCover true and is also the single media attachment (width 640), while a2, with
        // linkType 3, is filed only as a link.
        assertEquals(listOf("a1"), post.coverAttachments.map { it.attachmentId })
        assertEquals(640, post.mediaAttachments.single().width)
        assertEquals(listOf("a2"), post.linksAttachments.map { it.attachmentId })
    }
}
