/*
 * Flips a clip's pin state through the API, then reloads the list on the main thread.
 */
package com.talvitix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun togglePinClip(activity: MainActivity, clip: ClipItem) {
    activity.api.togglePin(clip.id, !clip.pinned)
    withContext(Dispatchers.Main) { activity.refreshClips() }
}
