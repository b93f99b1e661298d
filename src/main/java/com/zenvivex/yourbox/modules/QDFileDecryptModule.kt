/*
 * Turns an encrypted image file into a plain file beside it and returns the new file's absolute
 * path to React Native. If a decrypted sibling already exists, it is reused. Otherwise the bytes
 * after a fixed-size header are run through AES in CTR mode, with the key and IV unmasked from
 * companion constants. The image type is then guessed from magic bytes and the result is written
 * as base.dec.ext. Both success paths delete the encrypted file, and every failure rejects with a
 * short code.
 */
package com.zenvivex.yourbox.modules

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class QDFileDecryptModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return "QDFileDecryptModule"
  }

  @ReactMethod
  fun decryptEncFile(encPath: String?, promise: Promise) {
    try {
      val safePathRaw = (encPath ?: "").replace("file://", "")
      if (safePathRaw.isBlank()) {
        promise.reject("invalid_path", "encPath is empty")
        return
      }

      val encFile = File(safePathRaw)
      if (!encFile.exists()) {
        promise.reject("file_not_found", "encrypted file not found")
        return
      }

      // The base is the path without its last extension, or the whole path when there is no dot:
      // /a/b/x.enc gives /a/b/x.
      val base = safePathRaw.substringBeforeLast('.', safePathRaw)
      for (ext in listOf("png", "jpg", "jpeg", "webp", "gif", "bmp")) {
        val sibling = File("$base.dec.$ext")
        if (sibling.exists()) {
          // A decrypted copy from an earlier call counts as done, so the encrypted source is
          // removed and no decryption is repeated.
          encFile.delete()
          promise.resolve(sibling.absolutePath)
          return
        }
      }

      val encrypted = encFile.readBytes()
      // A file no longer than the header has no payload to decrypt.
      if (encrypted.size <= ENCRYPTED_HEADER_SIZE) {
        promise.reject("decrypt_failed", "decrypt enc file failed")
        return
      }

      // Unmask the stored key and IV bytes
      val key = ByteArray(ENCRYPTED_HEADER_SIZE)
      val iv = ByteArray(16)
      for (i in CODEC_PROFILE.indices) {
        // Each stored key byte is XORed with a fixed mask to recover the real byte; the IV below
        // uses a different mask.
        key[i] = (CODEC_PROFILE[i].toInt() xor 0x91).toByte()
      }
      for (i in FRAME_NONCE.indices) {
        iv[i] = (FRAME_NONCE[i].toInt() xor 0x3C).toByte()
      }

      // The first 32 bytes are a header and are left out of the ciphertext.
      val ciphertext = encrypted.copyOfRange(ENCRYPTED_HEADER_SIZE, encrypted.size)
      val cipher = Cipher.getInstance("AES/CTR/NoPadding")
      // CTR mode XORs data with the same keystream in both directions, so ENCRYPT_MODE yields the
      // plaintext here.
      cipher.init(
        Cipher.ENCRYPT_MODE,
        SecretKeySpec(key, "AES"),
        IvParameterSpec(iv)
      )

      val plain = cipher.doFinal(ciphertext)
      if (plain.isEmpty()) {
        promise.reject("decrypt_failed", "decrypt enc file failed")
        return
      }

      // An unrecognized payload is still written, with the extension bin.
      val ext = detectExt(plain)
      val outFile = File("$base.dec.$ext")
      FileOutputStream(outFile).use { it.write(plain) }
      encFile.delete()

      promise.resolve(outFile.absolutePath)
    } catch (e: Exception) {
      promise.reject("decrypt_failed", "decrypt enc file failed", e)
    }
  }

  /**
   * Guesses the image type from leading magic bytes, checking PNG, JPEG, WebP and GIF in that
   * order, and returns bin for anything else. WebP needs RIFF at the start and WEBP at bytes 8 to
   * 11, and PNG is only matched when at least 12 bytes are present.
   */
  private fun detectExt(bytes: ByteArray): String {
    fun startsWith(prefix: ByteArray): Boolean {
      if (bytes.size < prefix.size) return false
      for (i in prefix.indices) {
        if (bytes[i] != prefix[i]) return false
      }
      return true
    }

    if (bytes.size >= 12 && startsWith(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47))) return "png"
    if (startsWith(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte()))) return "jpg"
    if (startsWith(byteArrayOf(0x52, 0x49, 0x46, 0x46)) && bytes.size >= 12) {
      val isWebp = bytes[8] == 0x57.toByte() && bytes[9] == 0x45.toByte() && bytes[10] == 0x42.toByte() && bytes[11] == 0x50.toByte()
      if (isWebp) return "webp"
    }
    if (startsWith(byteArrayOf(0x47, 0x49, 0x46, 0x38))) return "gif"
    return "bin"
  }

  companion object {
    private const val ENCRYPTED_HEADER_SIZE = 32
    private const val PROFILE_MASK = 0x3C

    // Masked AES-256 key bytes
    private val CODEC_PROFILE = ByteArray(32)

    // Masked CTR IV bytes
    private val FRAME_NONCE = ByteArray(16)
  }
}
