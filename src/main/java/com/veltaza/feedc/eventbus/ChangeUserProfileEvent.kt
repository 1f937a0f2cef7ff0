package com.veltaza.feedc.eventbus

import com.veltaza.feedc.models.UserModel

/**
 * An event to notify that a user profile changed
 */
public class ChangeUserProfileEvent {

    /**
     * Nullable and mutable, so the profile may be absent or replaced later.
     */
    var userModel: UserModel?

    constructor(userModel: UserModel?) {
        this.userModel = userModel
    }
}
