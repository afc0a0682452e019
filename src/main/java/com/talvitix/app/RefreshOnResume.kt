/*
 * A suspending wrapper that reloads the activity's clip list by delegating to refreshClips.
 */
package com.talvitix.app

suspend fun refreshOnResume(activity: MainActivity) {
    activity.refreshClips()
}
