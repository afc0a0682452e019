package com.talvitix.app

/**
 * 剪贴板条目数据模型。
 */
data class ClipItem(
  val id: String,
  val seq: Int,
  val type: String,
  val encrypted: Boolean,
  val content: String,
  val blobId: String,
  val fileName: String,
  val mimeType: String,
  val size: Long,
  val contentHash: String,
  val pinned: Boolean,
  val deviceId: String,
  val deviceName: String,
  val platform: String,
  val createdAt: Long
)
