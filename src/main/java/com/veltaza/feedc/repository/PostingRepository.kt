/*
 * Builds post content and sends post requests for the feed. createPostModel assembles a PostModel
 * from HTML text. The text helpers turn editor content into that HTML: hashtags typed as plain
 * text become mention spans, spans become anchor tags, and attachments become link or media tags
 * wrapped in a div. Each network method starts from JsonUtils.appendFeedApiCredentials and adds
 * the post's fields. Drafts and updates also add the device coordinates from LocationManager. Each
 * then returns the Single from PostsNetworkManager for the caller to subscribe to.
 */
package com.veltaza.feedc.repository

import com.veltaza.feedc.application.LocationManager
import com.veltaza.feedc.base.BaseRepository
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.extensions.getSocialTagsFromMentionEditable
import com.veltaza.feedc.models.HashtagMention
import com.veltaza.feedc.models.Mention
import com.veltaza.feedc.models.Poll
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.models.enums.SocialTagType
import com.veltaza.feedc.network.PostsNetworkManager
import com.veltaza.feedc.network.parser.HTMLUtils
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.utils.mentions.MentionsEditText
import com.veltaza.feedc.utils.mentions.mentions.MentionSpan
import com.veltaza.feedc.utils.mentions.mentions.MentionsEditable

import io.reactivex.Single

object  PostingRepository: BaseRepository() {

    /**
     * The value is what updatePost sends as the "status" parameter.
     */
    enum class PostingStatus(val value:Int) {
        PENDING(0),
        CREATE(1),
        EDIT(1),
        DRAFT(5)
    }

    fun createPostModel(
        postID: String?,
        partKey:String?,
        htmlText: String?,
        title: String?,
        mediaList: List<PostLink>,
        polls: List<Poll>
    ): PostModel{
        return PostModel().apply {
            id = postID
            partitionKey = partKey
            // Only the stored text is trimmed; tag extraction below reads the untrimmed htmlText.
            text = htmlText?.trim()
            this.title = title
            this.polls = polls
            this.links = mediaList
            // The callback fills the hashtag and mention lists found in the HTML.
            HTMLUtils.getTagsFromHtmlText(htmlText) { tags, mentions ->
                this.hashTags = tags
                this.mentions = mentions
            }
        }
    }

    fun replaceMediaListToHtml(
        mediaList: List<PostLink?>,
    ):String {
        val mediaText =StringBuilder()
        // Null entries are skipped. A LINK type yields a link tag and any other type a media tag.
        // For example, a link "a" then a media "b" give <div><link attachmentId="a"></link><media
        // attachmentId="b"></media></div>.
        mediaList.forEach {
            if (it != null) {
                val append = when (it.linkType) {
                    MediaType.LINK.value -> {
                        String.format("<link attachmentId=\"%1\$s\"></link>", it.attachmentId)
                    }
                    else ->{
                        String.format("<media attachmentId=\"%1\$s\"></media>", it.attachmentId)
                    }
                }
                mediaText.append(append)
            }
        }
        // An empty list, or one holding only nulls, returns an empty string instead of an empty
        // div.
        return if (mediaText.isNotEmpty()) {
            String.format("<div>%1\$s</div>",
                mediaText.toString()
            )
        } else ""
    }

    /**
     * Does nothing when the field or its text is null.
     */
    fun replaceRawHahstagsIntoMention(postingText: MentionsEditText?){
        val socialTags = postingText?.text?.toString()?.getSocialTagsFromMentionEditable()
        socialTags?.forEach { tag ->
            if(tag.type==SocialTagType.HASHTAG){
                val spans = postingText?.text?.getSpans(tag.start, tag.end, MentionSpan::class.java)
                // Hashtags already covered by a MentionSpan are left alone, so running this twice
                // adds no duplicate spans.
                if(spans==null || spans.isEmpty()){
                    var mention=HashtagMention().apply {
                        type="hashtag"
                        text= tag.word?.toString()
                        // Every '#' is removed, so the word "#sun" gives the id "sun" and the text
                        // "#sun".
                        id = text?.replace("#","")
                    }
                    postingText?.insertMentionToPosition(mention,tag.start, tag.end)
                }
            }
        }
    }

    fun replaceMentionsTextToHtml(text: MentionsEditable): String {
        var lastEnd = 0
        val mentionText = StringBuilder()
        val rawBaseText = text.toString()
        // Spans are handled in text order because substring(lastEnd, start) needs start at or
        // after lastEnd. Overlapping spans would break that and make substring throw.
        text.mentionSpans.sortedBy {
            text.getSpanStart(it)
        }.forEach { mentionSpan ->

            // get positions of span from the editable text
            val start = text.getSpanStart(mentionSpan)
            val end = text.getSpanEnd(mentionSpan)

            // extract raw text from last position of lastEnd till start of recent span
            val rawText = rawBaseText.substring(lastEnd, start)
            mentionText.append(rawText)
            // lastEnd moves past the span even when the mention has no id, so that span's text is
            // left out of the output.
            lastEnd = end

            // get span object and form Html Mention
            val mention = mentionSpan.mention as Mention
            if(!mention.id.isNullOrEmpty()){
                val id ="${mention.type}_${mention.id}"
                val replaced = String.format(
                    "<a href=\"%1\$s\">%2\$s</a>",
                    id, mention.getSuggestiblePrimaryText()
                )
                // replace span text by html mention
                val replacedText = rawBaseText.replaceRange(
                    start,
                    end,
                    replaced
                ).toString()
                // The slice from start with the anchor's length is exactly the anchor string.
                val sub = replacedText.substring(start, replaced.length + start)
                mentionText.append(sub)
            }
        }
        // append the rest of text as it is, if something left in raw text
        if (lastEnd < text.length) {
            mentionText.append(text.toString().substring(lastEnd, text.length))
        }
        return mentionText.toString()
    }

    fun createPostDraft(): Single<Any> {
        var params = JsonUtils.appendFeedApiCredentials()
        if (LocationManager.currentCoordinates != null) {
            val location = HashMap<String, Any?>().apply {
                // Each read of currentCoordinates is null-checked on its own, so a key is only
                // added when coordinates are present at that read.
                LocationManager.currentCoordinates?.let { put("latitude", it.latitude) }
                LocationManager.currentCoordinates?.let { put("longitude", it.longitude) }
            }
            params["location"] = location
        }
        return PostsNetworkManager.getInstance().createPost(params)
    }

    fun createPostVideo(postModel: PostModel?, uploadID: String?, videoLink: PostLink): Single<Any> {
        val params = JsonUtils.appendFeedApiCredentials()
        // postId, postPartitionKey, uploadId and attachmentId are only sent when non-null, while
        // width and height are always sent.
        postModel?.id?.let { params["postId"] = it }
        postModel?.partitionKey?.let { params["postPartitionKey"] = it }
        uploadID?.let { params["uploadId"] = it }
        videoLink.attachmentId?.let { params["attachmentId"] = it }
        params["width"] = videoLink.width
        params["height"] = videoLink.height
        return PostsNetworkManager.getInstance().createPostVideo(params)
    }

    fun deletePostVideo(postID: String, uploadID: String): Single<Any> {
        val params = JsonUtils.appendFeedApiCredentials().apply {
            put("postId", postID)
            put("uploadId", uploadID)
        }
        return PostsNetworkManager.getInstance().deletePostVideo(params)
    }


    fun updatePost(
        postModel: PostModel?,
        status: PostingStatus
    ): Single<Any> {
        val params = JsonUtils.appendFeedApiCredentials()
        if (LocationManager.currentCoordinates != null) {
            val location = HashMap<String, Any?>().apply {
                LocationManager.currentCoordinates?.let { put("latitude", it.latitude) }
                LocationManager.currentCoordinates?.let { put("longitude", it.longitude) }
            }
            params["location"] = location
        }
        // Fields of a null or partial model are omitted rather than sent as null.
        params["status"] = status.value
        postModel?.id?.let { params["id"] = it }
        postModel?.partitionKey?.let { params["partitionKey"] = it }
        postModel?.text?.let { params["text"] = it }
        postModel?.title?.let { params["title"] = it }
        val images = postModel?.mediaAttachments
        // Each list is serialized only when it is non-empty, so empty lists send no key at all.
        if (images != null && images.isNotEmpty()) {
            params["links"] = JsonUtils.createMediaJsonArray(images)
        }
        val externalLinks = postModel?.linksAttachments
        if (externalLinks != null && externalLinks.isNotEmpty()) {
            params["externalLinks"] = JsonUtils.createLinkPreviewJsonArray(externalLinks)
        }
        val polls = postModel?.pollsList
        if (polls != null && polls.isNotEmpty()) {
            params["polls"] = JsonUtils.createPollsJsonArray(polls)
        }
        val mentions = postModel?.mentions
        if (mentions != null && mentions.isNotEmpty()) {
            params["mentions"] = JsonUtils.createMentionsJsonArray(mentions)
        }
        return PostsNetworkManager.getInstance().updatePost(params)
    }

    fun getDraftPosts(pageIndex: Int): Single<Any> {
        // pageIndex counts from zero while the request counts from one, so index 0 asks for page 1
        // of 15 drafts.
        val page= pageIndex + 1
        val pageSize= 15
        return PostsNetworkManager.getInstance().getDraftPosts(page,SharedPreferenceManager.getUserId().toString(),SharedPreferenceManager.getToken(),pageSize)
    }

}
