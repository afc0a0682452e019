package com.talvitix.app

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

// PBKDF2 key (username as salt), AES-GCM with the IV in front; a wrong passphrase throws.
object CryptoUtil {
  fun sha256Hex(text: String): String = sha256Hex(text.toByteArray(Charsets.UTF_8))

  fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  private fun cipher(mode: Int, username: String, passphrase: String, iv: ByteArray): Cipher {
    val spec = PBEKeySpec(passphrase.toCharArray(), username.toByteArray(Charsets.UTF_8), 100_000, 256)
    val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    return Cipher.getInstance("AES/GCM/NoPadding")
      .apply { init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv)) }
  }

  fun encryptBytes(plain: ByteArray, username: String, passphrase: String): ByteArray {
    val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
    return iv + cipher(Cipher.ENCRYPT_MODE, username, passphrase, iv).doFinal(plain)
  }

  fun decryptBytes(data: ByteArray, username: String, passphrase: String): ByteArray =
    cipher(Cipher.DECRYPT_MODE, username, passphrase, data.copyOf(12)).doFinal(data, 12, data.size - 12)

  fun encryptText(text: String, username: String, passphrase: String): String = Base64.encodeToString(
    encryptBytes(text.toByteArray(Charsets.UTF_8), username, passphrase), Base64.NO_WRAP)

  fun decryptText(data: String, username: String, passphrase: String): String =
    String(decryptBytes(Base64.decode(data, Base64.NO_WRAP), username, passphrase), Charsets.UTF_8)
}
