/*
 * Subclasses the AndroidX FileProvider unchanged and exposes an authority suffix constant.
 */
package com.evsavel.toolkit.utils;

import androidx.core.content.FileProvider;

public class EvsavelFileProvider extends FileProvider {
	public static final String AUTHORITY_SUFFIX = ".evsavel.toolkit.fileprovider";
}
