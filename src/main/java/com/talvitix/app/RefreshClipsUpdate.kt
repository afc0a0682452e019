/*
 * Refreshes the clips by delegating to updateAdapter.
 */
package com.talvitix.app

internal fun MainActivity.refreshClipsUpdate() {
  updateAdapter()
}
