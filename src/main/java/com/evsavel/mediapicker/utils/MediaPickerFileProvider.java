/*
 * The media picker's FileProvider, under the authority <applicationId>.MediaPickerProvider, through
 * which the camera writes shots. Its folders are in res/xml/media_picker_paths.xml.
 */
package com.evsavel.mediapicker.utils;

public class MediaPickerFileProvider extends androidx.core.content.FileProvider {
}
