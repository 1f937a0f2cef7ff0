package com.veltaza.feedc.network.uploading

import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.repository.PostingRepository

/**
 * Runs post uploads one at a time in queue order. Each finished upload removes the head and starts
 * the next.
 */
object DraftUploaderManager {
    class PostTask {
        lateinit var status: PostingRepository.PostingStatus
        lateinit var postModel: PostModel
    }

    private val tasks = arrayListOf<PostTask>()

    fun updatePost(postModel: PostModel, status: PostingRepository.PostingStatus) {
        val task = PostTask()
        task.postModel = postModel
        task.status = status
        // Captured before adding, so that only the first enqueued task starts the chain and a
        // running chain is not started twice.
        val isEmpty = tasks.isEmpty()
        // A draft is skipped while a creation of the same post is still queued
        if (task.status == PostingRepository.PostingStatus.DRAFT) {
            if (tasks.lastOrNull { it.status == PostingRepository.PostingStatus.CREATE && it.postModel.id == task.postModel.id } != null) {
                return
            }
        }
        val existedTask = tasks.firstOrNull { it.postModel.id == task.postModel.id }
        if (existedTask != null) {
            // Keeps only the earliest and newest task for a post. For example, [A1, B] plus A2
            // becomes [B, A1, A2]. A running head task stays first: [A1, B] becomes [A1, B, A2].
            val isHead = tasks.first() === existedTask
            tasks.removeAll { it.postModel.id == task.postModel.id }
            tasks.add(if (isHead) 0 else tasks.size, existedTask)
            tasks.add(task)
        } else {
            tasks.add(task)
        }
        if (isEmpty) {
            updatePosts()
        }
    }

    private fun updatePosts() {
        val task = tasks.firstOrNull() ?: return
        PostUploadingManager.uploadPostToServer(task.postModel, task.status) {
            tasks.removeAt(0)
            updatePosts()
        }
    }
}
