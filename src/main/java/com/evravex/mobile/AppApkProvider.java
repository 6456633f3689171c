/*
 * FileProvider subclass giving the app its own provider class for content URIs.
 */
package com.evravex.mobile;

import androidx.core.content.FileProvider;

public final class AppApkProvider extends FileProvider {}
