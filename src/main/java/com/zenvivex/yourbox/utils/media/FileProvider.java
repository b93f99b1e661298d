/*
 * The app's FileProvider, under the authority <applicationId>.fileprovider, through which the
 * share module hands files to other apps as content URIs. Its folders are in res/xml/file_paths.xml.
 */
package com.zenvivex.yourbox.utils.media;

public class FileProvider extends androidx.core.content.FileProvider {
}
