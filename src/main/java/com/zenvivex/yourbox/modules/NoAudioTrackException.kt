/*
 * Signals that a media file has no track with an audio MIME type.
 */
package com.zenvivex.yourbox.modules

class NoAudioTrackException(message: String) : Exception(message)
