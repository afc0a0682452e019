/*
 * Deletes a clip by id, then reloads the clip list on the main thread.
 */
package com.talvitix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun removeClip(activity: MainActivity, clip: ClipItem) {
    activity.api.deleteClip(clip.id)
    withContext(Dispatchers.Main) { activity.refreshClips() }
}
