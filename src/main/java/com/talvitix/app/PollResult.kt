/*
 * Poll reply: a sequence number, an unchanged flag and the received clip list.
 */
package com.talvitix.app

data class PollResult(val seq: Int, val unchanged: Boolean, val clips: List<ClipItem>)
