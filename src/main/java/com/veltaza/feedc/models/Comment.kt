package com.veltaza.feedc.models

/**
 * A post comment or reply as the comments API sends it (camelCase keys, as PostModel). parentId is
 * set on replies only. isExpanded and isTranslated are local view state.
 */
class Comment {
    var id: String? = null
    var parentId: String? = null
    var user: PostUserModel? = null
    var createDate: String? = null
    var text: String? = null
    var translatedText: String? = null
    var isTranslated: Boolean = false
    var isUpvoted: Boolean = false
    var upVoteCount: Int = 0
    var replyCount: Int = 0
    var isExpanded: Boolean = false
    var links: List<PostLink>? = null
    var mentions: List<PostMention>? = null
    var hashTags: List<Hashtag>? = null
}
